package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * Stand-in for the licence server client's result codes (the licence server is not reachable
 * here): the ones the app tells apart.
 */
public enum LicensingClientErrorCodes {
    Success,
    GeneralFailure,
    NetworkError,
    ServerNonResponsive,
    LoginFailed,
    PasswordTooShort,
    PasswordTooWeak,
    UserAlreadyExists
}
