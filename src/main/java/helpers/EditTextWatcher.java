package helpers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelletix.hemo.R;

/**
 * Watches a name field and marks it with an error as soon as it holds anything but letters
 * (the only characters a saved name may have).
 */
public class EditTextWatcher implements TextWatcher
{
    private final EditText field;

    public EditTextWatcher(EditText field)
    {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (s.toString().trim().matches("[A-Za-z]*"))
        {
            field.setError(null);
        }
        else
        {
            field.setError(field.getContext().getString(R.string.name_letters_only));
        }
    }
}
