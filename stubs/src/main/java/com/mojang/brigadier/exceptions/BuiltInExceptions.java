// Stand-in of the host (Mojang brigadier): a plain replacement, written from the mod's calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The messages the game shows for malformed commands. */
public class BuiltInExceptions implements BuiltInExceptionProvider {
    private static Dynamic2CommandExceptionType low(String what) {
        return new Dynamic2CommandExceptionType((found, min) -> new LiteralMessage(what + " must not be less than " + min + ", found " + found));
    }
    private static Dynamic2CommandExceptionType high(String what) {
        return new Dynamic2CommandExceptionType((found, max) -> new LiteralMessage(what + " must not be more than " + max + ", found " + found));
    }
    private static SimpleCommandExceptionType simple(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }
    private static DynamicCommandExceptionType dynamic(String prefix, String suffix) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(prefix + value + suffix));
    }

    private static final Dynamic2CommandExceptionType DOUBLE_TOO_LOW = low("Double");
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_HIGH = high("Double");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_LOW = low("Float");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_HIGH = high("Float");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = low("Integer");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = high("Integer");
    private static final Dynamic2CommandExceptionType LONG_TOO_LOW = low("Long");
    private static final Dynamic2CommandExceptionType LONG_TOO_HIGH = high("Long");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal ", "");
    private static final SimpleCommandExceptionType EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    private static final SimpleCommandExceptionType EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    private static final DynamicCommandExceptionType INVALID_ESCAPE = dynamic("Invalid escape sequence '", "' in quoted string");
    private static final DynamicCommandExceptionType INVALID_BOOL = dynamic("Invalid boolean, expected true or false but found '", "'");
    private static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '", "'");
    private static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer");
    private static final DynamicCommandExceptionType INVALID_LONG = dynamic("Invalid long '", "'");
    private static final SimpleCommandExceptionType EXPECTED_LONG = simple("Expected long");
    private static final DynamicCommandExceptionType INVALID_DOUBLE = dynamic("Invalid double '", "'");
    private static final SimpleCommandExceptionType EXPECTED_DOUBLE = simple("Expected double");
    private static final DynamicCommandExceptionType INVALID_FLOAT = dynamic("Invalid float '", "'");
    private static final SimpleCommandExceptionType EXPECTED_FLOAT = simple("Expected float");
    private static final SimpleCommandExceptionType EXPECTED_BOOL = simple("Expected boolean");
    private static final DynamicCommandExceptionType EXPECTED_SYMBOL = dynamic("Expected '", "'");
    /**
     * Brigadier's own text for this exception is "Unknown command", while this stub uses a longer
     * wording.
     */
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command, see below for error");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = simple("Expected whitespace to end one argument, but found trailing data");
    private static final DynamicCommandExceptionType PARSE_EXCEPTION = dynamic("Could not parse command: ", "");

    @Override public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_TOO_LOW; }
    @Override public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_TOO_HIGH; }
    @Override public Dynamic2CommandExceptionType floatTooLow() { return FLOAT_TOO_LOW; }
    @Override public Dynamic2CommandExceptionType floatTooHigh() { return FLOAT_TOO_HIGH; }
    @Override public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_LOW; }
    @Override public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_HIGH; }
    @Override public Dynamic2CommandExceptionType longTooLow() { return LONG_TOO_LOW; }
    @Override public Dynamic2CommandExceptionType longTooHigh() { return LONG_TOO_HIGH; }
    @Override public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    @Override public SimpleCommandExceptionType readerExpectedStartOfQuote() { return EXPECTED_START_OF_QUOTE; }
    @Override public SimpleCommandExceptionType readerExpectedEndOfQuote() { return EXPECTED_END_OF_QUOTE; }
    @Override public DynamicCommandExceptionType readerInvalidEscape() { return INVALID_ESCAPE; }
    @Override public DynamicCommandExceptionType readerInvalidBool() { return INVALID_BOOL; }
    @Override public DynamicCommandExceptionType readerInvalidInt() { return INVALID_INT; }
    @Override public SimpleCommandExceptionType readerExpectedInt() { return EXPECTED_INT; }
    @Override public DynamicCommandExceptionType readerInvalidLong() { return INVALID_LONG; }
    @Override public SimpleCommandExceptionType readerExpectedLong() { return EXPECTED_LONG; }
    @Override public DynamicCommandExceptionType readerInvalidDouble() { return INVALID_DOUBLE; }
    @Override public SimpleCommandExceptionType readerExpectedDouble() { return EXPECTED_DOUBLE; }
    @Override public DynamicCommandExceptionType readerInvalidFloat() { return INVALID_FLOAT; }
    @Override public SimpleCommandExceptionType readerExpectedFloat() { return EXPECTED_FLOAT; }
    @Override public SimpleCommandExceptionType readerExpectedBool() { return EXPECTED_BOOL; }
    @Override public DynamicCommandExceptionType readerExpectedSymbol() { return EXPECTED_SYMBOL; }
    @Override public SimpleCommandExceptionType dispatcherUnknownCommand() { return UNKNOWN_COMMAND; }
    @Override public SimpleCommandExceptionType dispatcherUnknownArgument() { return UNKNOWN_ARGUMENT; }
    @Override public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return EXPECTED_SEPARATOR; }
    @Override public DynamicCommandExceptionType dispatcherParseException() { return PARSE_EXCEPTION; }
}
