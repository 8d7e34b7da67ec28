/*
 * Sender account credentials kept as compile-time string constants for the feedback package.
 */
package com.om.haven.feedback;

public class Config {
    public static final String EMAIL = "sender@haven.example";
    public static final String PASSWORD = "YOUR_PASSWORD";
}
