package model;

/** A medical contact picked from the phone's contacts (id = the contacts provider's _id). */
public class Contact {

    private String id;
    private String name;
    private String phone;

    public Contact() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** The display name, as shown in the contact list. */
    @Override
    public String toString() {
        return name;
    }
}
