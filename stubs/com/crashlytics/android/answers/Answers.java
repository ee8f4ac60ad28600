// Stand-in for the Crashlytics Answers kit: it records nothing.
package com.crashlytics.android.answers;

public class Answers {
}
