// Stand-in for the maker's native SSH library (libtermius): keyboard-interactive question.
package com.valmenex.termius.libtermius;

/**
 * Prompts sent by the server (password auth comes through here too, as one "Password:" prompt).
 * Answers may come in several resolve calls, e.g. one per prompt; the request is answered once
 * every prompt has one.
 */
public class KeyboardInteractiveRequest extends BlockingRequest {

    private final String mName;
    private final String mInstruction;
    private final SshPrompt[] mPrompts;
    private final String[] mAnswers;
    private int mAnswered;

    KeyboardInteractiveRequest(String name, String instruction, SshPrompt[] prompts) {
        mName = name;
        mInstruction = instruction;
        mPrompts = prompts;
        mAnswers = new String[prompts.length];
    }

    public String getName() {
        return mName;
    }

    public String getInstruction() {
        return mInstruction;
    }

    public SshPrompt[] getPrompts() {
        return mPrompts;
    }

    public synchronized void resolve(String[] answers) {
        if (answers != null) {
            for (String answer : answers) {
                if (mAnswered < mAnswers.length) {
                    mAnswers[mAnswered++] = answer != null ? answer : "";
                }
            }
        }
        if (mAnswered >= mAnswers.length) {
            finish(true);
        }
    }

    synchronized String[] getAnswers() {
        return mAnswers.clone();
    }
}
