// Stand-in for authlib's AuthenticationException: a checked failure of a sign-in call.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException() {}

    public AuthenticationException(String message) {
        super(message);
    }
}
