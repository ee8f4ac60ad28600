// Stand-in for the Facebook SDK 3 Response (the Graph API answer handed to request callbacks).
package com.facebook;

public class Response {
}
