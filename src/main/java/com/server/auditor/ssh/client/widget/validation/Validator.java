/*
 * One check on a value; FieldValidator passes it a field's text.
 */
package com.server.auditor.ssh.client.widget.validation;

public interface Validator<T> {

    boolean validate(T value);
}
