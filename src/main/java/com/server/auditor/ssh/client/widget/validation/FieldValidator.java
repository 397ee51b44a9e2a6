package com.server.auditor.ssh.client.widget.validation;

import android.widget.EditText;

/**
 * Checks an EditText's text and shows the error on the field when the check fails.
 */
public class FieldValidator {

    private final EditText mField;

    public FieldValidator(EditText field) {
        mField = field;
    }

    /**
     * Sets the error text of errorRes on the field when invalid, clears it when valid.
     */
    public boolean validate(int errorRes, Validator<String> validator) {
        boolean isValid = validator.validate(mField.getText().toString());
        mField.setError(isValid ? null : mField.getContext().getString(errorRes));
        return isValid;
    }
}
