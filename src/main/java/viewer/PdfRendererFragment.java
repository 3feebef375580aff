/*
 * Shows the PDF whose Uri comes in the arguments, one page at a time. onCreateView binds the views
 * and restores the saved page index. onStart opens the descriptor and renderer and draws that
 * page. onStop closes the page, renderer and descriptor, so they are held only while the fragment
 * is started. pageIndex is shared by the buttons, showPage and the saved state.
 */
package viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelletix.hemo.R;

import java.io.IOException;

/**
 * Shows a PDF one page at a time, with previous/next buttons. The document's Uri (a content://
 * or file:// Uri) comes in the arguments under the key "application/pdf".
 */
public class PdfRendererFragment extends Fragment {

    /**
     * The Bundle key is the MIME string itself, so callers must store the Uri under exactly this
     * key.
     */
    private static final String ARG_URI = "application/pdf";
    private static final String STATE_PAGE = "current_page_index";

    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    /**
     * The renderer allows only one open page at a time, which is why showPage closes this one
     * before opening the next.
     */
    private PdfRenderer.Page currentPage;
    private ImageView imageView;
    private Button previousButton;
    private Button nextButton;
    private TextView pageText;
    private int pageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_renderer, container, false);
        imageView = view.findViewById(R.id.pdf_image);
        previousButton = view.findViewById(R.id.pdf_previous);
        nextButton = view.findViewById(R.id.pdf_next);
        pageText = view.findViewById(R.id.pdf_page);
        previousButton.setOnClickListener(v -> showPage(pageIndex - 1));
        nextButton.setOnClickListener(v -> showPage(pageIndex + 1));
        // A recreated fragment resumes at its saved page; showPage later clamps the index if the
        // document is shorter.
        pageIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE, 0);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // showPage needs the renderer that open sets up. If open throws, the page text reports
            // the failure and both buttons are disabled; onStop still closes whatever was opened.
            open(requireContext());
            showPage(pageIndex);
        } catch (IOException | RuntimeException e) {
            Log.e("PdfRendererFragment", "cannot open the report", e);
            pageText.setText(R.string.pdf_cannot_open);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        // close leaves pageIndex alone, so the next onStart reopens the document at the same page.
        close();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, pageIndex);
    }

    private void open(Context context) throws IOException {
        Uri uri = getArguments() == null ? null : (Uri) getArguments().getParcelable(ARG_URI);
        if (uri == null) {
            throw new IOException("no document");
        }
        // A null descriptor is turned into an IOException so the single catch in onStart handles
        // it.
        fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        if (fileDescriptor == null) {
            throw new IOException("cannot open " + uri);
        }
        renderer = new PdfRenderer(fileDescriptor);
    }

    private void close() {
        // The order is page, then renderer, then descriptor, because the page belongs to the
        // renderer, which reads from the descriptor. A throw ends the sequence at that step and is
        // logged.
        try {
            if (currentPage != null) {
                currentPage.close();
                currentPage = null;
            }
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
                fileDescriptor = null;
            }
        } catch (IOException | RuntimeException e) {
            Log.w("PdfRendererFragment", "close failed", e);
        }
    }

    /** Renders the page at twice its point size onto a white bitmap. */
    private void showPage(int index) {
        // Before a successful open, or for an empty document, there is nothing to draw and the
        // buttons keep their state.
        if (renderer == null || renderer.getPageCount() == 0) {
            return;
        }
        // With 5 pages, index 7 becomes 4 and -1 becomes 0.
        index = Math.max(0, Math.min(index, renderer.getPageCount() - 1));
        if (currentPage != null) {
            currentPage.close();
        }
        currentPage = renderer.openPage(index);
        pageIndex = index;
        // Page sizes are in points, so doubling turns a 612x792 page into a 1224x1584 bitmap. A
        // new bitmap is transparent, so it is filled white before the page content is drawn on it.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth() * 2, currentPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imageView.setImageBitmap(bitmap);
        int count = renderer.getPageCount();
        // Index 0 disables previous and index count-1 disables next; a one-page document disables
        // both.
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index + 1 < count);
        // The shown number is one-based: index 2 of 5 reads as page 3 of 5.
        pageText.setText(getString(R.string.pdf_page_of, index + 1, count));
    }
}
