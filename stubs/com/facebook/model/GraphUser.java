// Stand-in for the Facebook SDK 3 GraphUser (the /me user object).
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    String getBirthday();

    Object getProperty(String propertyName);
}
