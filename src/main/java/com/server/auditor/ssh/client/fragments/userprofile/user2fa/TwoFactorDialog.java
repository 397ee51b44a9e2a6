/*
 * Drives a two-factor setup flow inside one AlertDialog whose inflated layout holds a ViewFlipper
 * with a message page and a single shared prompt page. Callers step through showInstallAuthy,
 * showPhoneEntry and showAuthyCodeEntry. Each switches the flipper page, shows the dialog and then
 * rebinds both buttons, passing validated input back through a ResultCallback. The prompt
 * EditText, its FieldValidator and the phone TextWatcher are shared by the steps, so the watcher
 * added for phone entry stays attached until showAuthyCodeEntry removes it. showProgress and
 * hideProgress put an overlay over the page and toggle both buttons while a request is in flight.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.ClientUtils;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

class TwoFactorDialog {
    private View rootView;
    private ViewFlipper flipper;
    private TextView messageTitle;
    private ProgressBar progressBar;
    private AlertDialog dialog;
    private Context context;
    private MaterialEditText promptInput;
    private FieldValidator inputValidator;
    private TextWatcher phoneWatcher;
    /**
     * Pressing the keyboard's action key clicks the positive button, so the same validation and
     * callback run as for a tap; this needs the dialog to be shown already, since getButton
     * returns null before that.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        }
    };

    /**
     * The result may be null: the install step reports a plain "continue" with onResult(null).
     */
    interface ResultCallback<T> {
        void onResult(@Nullable T result);
    }

    /**
     * The layout is inflated with no parent because the dialog hosts it; views are looked up once
     * in bindViews and reused by every step.
     */
    TwoFactorDialog(Context context, LayoutInflater inflater) {
        this.context = context;
        rootView = inflater.inflate(R.layout.two_factor_flow_dialog, null);
        createDialog();
        bindViews();
    }

    private void setPromptHint(int hint) {
        promptInput.setHint(hint);
    }

    /**
     * Text is cleared on each call, so a phone number typed earlier does not carry into the code
     * prompt. The message resource is rendered as HTML with LinkMovementMethod so links in it can
     * be tapped.
     */
    private void showPrompt(int hint, int message_title, int content) {
        ClientUtils.showKeyboard(context);
        setPromptHint(hint);
        clearPrompt();
        promptInput.requestFocus();
        messageTitle.setText(message_title);
        View child = rootView.findViewById(R.id.prompt_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(child));
        Spanned text = Html.fromHtml(context.getString(content));
        TextView textView = (TextView) child.findViewById(R.id.message_prompt);
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A null label hides the button with GONE instead of leaving the builder's default "yes"/"no"
     * text visible.
     */
    private void setButton(int which, Integer textId) {
        if (textId == null) {
            dialog.getButton(which).setVisibility(View.GONE);
        } else {
            dialog.getButton(which).setVisibility(View.VISIBLE);
            dialog.getButton(which).setText(textId);
        }
    }

    /**
     * Window and button settings are applied after show() because the window and button views
     * exist only once the dialog has been shown. Before API 21 the button backgrounds are painted
     * white. When an input is given, the accessibility events are posted so they fire after
     * layout.
     */
    private void showDialog(@Nullable final EditText focusInput) {
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT < 21) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.accent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.accent));
        if (focusInput != null) {
            focusInput.post(new Runnable() {
                @Override
                public void run() {
                    focusInput.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    focusInput.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            focusInput.requestFocus();
        }
    }

    /**
     * The listeners are set directly on the Button views, replacing AlertDialog's own click
     * handling. As a result a click never dismisses the dialog by itself, and a failed validation
     * leaves it open. Call this only after showDialog, because getButton returns null until then.
     */
    private void setButtons(@Nullable Integer positiveId, @Nullable Integer negativeId,
                            View.OnClickListener positiveClick, View.OnClickListener negativeClick) {
        setButton(AlertDialog.BUTTON_POSITIVE, positiveId);
        setButton(AlertDialog.BUTTON_NEGATIVE, negativeId);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(positiveClick);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(negativeClick);
    }

    /**
     * The network check runs first: with no connection a toast is shown and the field is not
     * validated. Otherwise text must be non-empty and fully match Patterns.PHONE.
     */
    private boolean validatePhone(FieldValidator validator) {
        if (!ClientUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.toast_internet_available, Toast.LENGTH_SHORT).show();
            return false;
        }
        return validator.validate(R.string.error_incorrect_format, new Validator<String>() {
            @Override
            public boolean validate(String value) {
                return !TextUtils.isEmpty(value) && Patterns.PHONE.matcher(value).matches();
            }
        });
    }

    /**
     * Any non-empty text passes; the only other rule is the network check, as for phone entry.
     */
    private boolean validateAuthyCode(FieldValidator validator) {
        if (!ClientUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.toast_internet_available, Toast.LENGTH_SHORT).show();
            return false;
        }
        return validator.validate(R.string.two_factor_authy_code_empty_validator, new Validator<String>() {
            @Override
            public boolean validate(String value) {
                return !TextUtils.isEmpty(value);
            }
        });
    }

    /**
     * Both button listeners start as null and are replaced per step in setButtons. Because the
     * dialog is not cancelable by Back or an outside touch, the cancel listener fires only from
     * explicit cancel() calls.
     */
    private void createDialog() {
        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null)
                .create();
        dialog.setView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Before API 21 both progress drawables are tinted by hand. setAnimateFirstView(false) makes
     * the first page appear without the fade that showInstallAuthy later sets.
     */
    private void bindViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        if (Build.VERSION.SDK_INT < 21) {
            progressBar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
        }
        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        flipper.setAnimateFirstView(false);
        messageTitle = (TextView) rootView.findViewById(R.id.message_title);
        promptInput = (MaterialEditText) rootView.findViewById(R.id.edittext_prompt);
        inputValidator = new FieldValidator(promptInput);
        promptInput.setOnEditorActionListener(editorActionListener);
    }

    private void clearPrompt() {
        promptInput.setText("");
    }

    /**
     * Whenever the text is non-empty and lacks a leading "+", it is rebuilt as "+" plus only its
     * digits. Example: typing "7" into an empty field gives "+7" with the cursor at 2. The setText
     * call re-enters the watcher, but the new text starts with "+", so it stops there.
     */
    private void addPhoneFormatter() {
        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && !s.toString().startsWith("+")) {
                    promptInput.setText(String.format("+%s", s.toString().replaceAll("\\D+", "")));
                    // When the rebuilt text is shorter than two characters, for example a lone
                    // non-digit becoming "+", setSelection(2) throws. The catch then places the
                    // cursor using the length of the edited text minus one, or 0.
                    try {
                        promptInput.setSelection(2);
                    } catch (Exception e) {
                        promptInput.setSelection(s.length() > 0 ? s.length() - 1 : 0);
                    }
                }
            }
        };
        promptInput.addTextChangedListener(phoneWatcher);
    }

    /**
     * The null check covers reaching the code step without a phone step having added the watcher.
     */
    private void removePhoneFormatter() {
        if (phoneWatcher != null) promptInput.removeTextChangedListener(phoneWatcher);
    }

    /**
     * The listener fires on every explicit cancel: CancelClickListener, cancelDialog and the
     * install step's negative button.
     */
    void setOnCancelListener(@Nullable final DialogInterface.OnCancelListener onCancelListener) {
        if (dialog != null) dialog.setOnCancelListener(onCancelListener);
    }

    /**
     * Fade animations are set here, so this and later page switches fade. "Continue" only reports
     * null and leaves the dialog open; the caller must show the next step. The negative button
     * cancels without hiding the keyboard, since this page shows none.
     */
    public void showInstallAuthy(final ResultCallback callback) {
        flipper.setInAnimation(context, android.R.anim.fade_in);
        flipper.setOutAnimation(context, android.R.anim.fade_out);
        messageTitle.setText(R.string.two_factor_dialog_install_authy);
        View child = rootView.findViewById(R.id.messageLayout);
        flipper.setDisplayedChild(flipper.indexOfChild(child));
        Spanned text = Html.fromHtml(context.getString(R.string.two_factor_dialog_install_authy_message));
        TextView textView = (TextView) child.findViewById(R.id.message);
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        showDialog(null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Shows a message on the shared prompt field, for example a rejection from a later request.
     */
    void setError(String errorText) {
        promptInput.setError(errorText);
    }

    /**
     * Each button is null-checked because getButton returns null if the dialog has not been shown
     * yet.
     */
    void setButtonsEnabled(boolean enabled) {
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enabled);
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Besides cancelling, which triggers the cancel listener, this hides the keyboard that
     * showPrompt opened.
     */
    public void cancelDialog() {
        dialog.cancel();
        ClientUtils.hideKeyboard(context);
    }

    /**
     * The formatter is attached before showPrompt clears the field; the watcher ignores the
     * resulting empty text. The reported number keeps its leading "+". On a failed validation
     * nothing is reported and the dialog stays open.
     */
    void showPhoneEntry(final ResultCallback<String> resultCallback) {
        addPhoneFormatter();
        showPrompt(R.string.two_factor_hint_phone, R.string.two_factor_dialog_provide_phone,
                R.string.two_factor_dialog_provide_phone_message);
        showDialog(null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePhone(inputValidator))
                    resultCallback.onResult(promptInput.getEditableText().toString());
            }
        }, new CancelClickListener());
    }

    void showProgress() {
        rootView.findViewById(R.id.blackout_layout).setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        setButtonsEnabled(false);
    }

    /**
     * The phone watcher is removed first; otherwise typed code digits would get a "+" prefix.
     */
    void showAuthyCodeEntry(final ResultCallback<String> resultCallback) {
        removePhoneFormatter();
        showPrompt(R.string.two_factor_hint_authy_code, R.string.two_factor_dialog_auth_token,
                R.string.two_factor_dialog_confirm_message);
        showDialog(null);
        setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateAuthyCode(inputValidator))
                    resultCallback.onResult(promptInput.getEditableText().toString());
            }
        }, new CancelClickListener());
    }

    void hideProgress() {
        rootView.findViewById(R.id.blackout_layout).setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        setButtonsEnabled(true);
    }

    /**
     * Used by both prompt steps; routing through cancelDialog also hides the keyboard.
     */
    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                cancelDialog();
            }
        }
    }
}
