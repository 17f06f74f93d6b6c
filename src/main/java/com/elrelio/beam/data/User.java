/*
 * Realm-stored user with id, name, picture URL and email.
 */
package com.elrelio.beam.data;

import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject {

    private String userId;
    private String name;
    private String pictureUrl;
    private String email;

    public User() {
    }

    /**
     * Reads id, name and the nested picture.data.url. Email is not in this JSON and is set through
     * setEmail. A missing key stops parsing, leaving later fields null.
     */
    public User(JSONObject o) {
        try {
            this.userId = o.getString("id");
            this.name = o.getString("name");
            this.pictureUrl = o.getJSONObject("picture").getJSONObject("data").getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
