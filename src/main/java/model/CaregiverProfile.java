/*
 * Holds one caregiver's id, name and email as a serializable value object, so it can be passed
 * whole between screens; it reads and writes nothing itself, and every field can be replaced
 * through its setter.
 */
package model;

import java.io.Serializable;

/** The caregiver who looks after one or more patients; id "-1" means no caregiver. */
public class CaregiverProfile implements Serializable {

    private String id;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * Stores the four values as given with no checks, so null or the no-caregiver id "-1" is
     * accepted.
     */
    public CaregiverProfile(String id, String firstName, String lastName, String email) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
