// Stand-in for authlib's AuthenticationUnavailableException: the sign-in service could not be reached.
package com.mojang.authlib.exceptions;

public class AuthenticationUnavailableException extends AuthenticationException {
    public AuthenticationUnavailableException() {}

    public AuthenticationUnavailableException(String message) {
        super(message);
    }
}
