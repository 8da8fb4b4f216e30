package com.dalravik.djpengennangistapiisin;

/**
 * Status of a playlist manager's load, expand or save operation. The managers store it by name,
 * so renaming a constant breaks stored values.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
