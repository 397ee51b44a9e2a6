package com.valmenex.terminal.events;

/**
 * Posted on the event bus when the stored autocomplete state changed.
 */
public class AutocompleteStateChangedEvent {
}
