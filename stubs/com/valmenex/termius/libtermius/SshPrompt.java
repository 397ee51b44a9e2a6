// Stand-in for the maker's native SSH library (libtermius): one keyboard-interactive prompt.
package com.valmenex.termius.libtermius;

public class SshPrompt {

    private final String mText;

    SshPrompt(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
