/*
 * Collects the sign-up fields one setter at a time and turns them into the JSON object that
 * RegistrationClient posts as the registration body. toJson writes all seven keys on every call,
 * so the server sees the same key set whatever was filled in.
 */
package com.pelletix.hemo.resources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community sign-up form as posted to the registration API.
 */
public class Registeration {

    private String app;
    private String firstName;
    private String lastName;
    private String email;
    private String hemoType;
    private String careGiver;
    private String opt_in;

    public Registeration() {
    }

    public String getApp() { return app; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    public String getHemoType() { return hemoType; }
    public String getCareGiver() { return careGiver; }
    public String getOpt_in() { return opt_in; }

    public void setApp(String app) { this.app = app; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public void setEmail(String email) { this.email = email; }
    public void setHemoType(String hemoType) { this.hemoType = hemoType; }
    public void setCareGiver(String careGiver) { this.careGiver = careGiver; }
    public void setOpt_in(String opt_in) { this.opt_in = opt_in; }

    /** The JSON body of the registration request; unset fields are sent as null. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("app", orNull(app));
        json.put("firstName", orNull(firstName));
        json.put("lastName", orNull(lastName));
        json.put("email", orNull(email));
        json.put("hemoType", orNull(hemoType));
        json.put("careGiver", orNull(careGiver));
        json.put("opt_in", orNull(opt_in));
        return json;
    }

    /**
     * Android's JSONObject.put drops the key when it is given a plain null, so the JSONObject.NULL
     * marker is what keeps an unset field in the body. For example, with only email set, the
     * output still carries "firstName":null.
     */
    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
