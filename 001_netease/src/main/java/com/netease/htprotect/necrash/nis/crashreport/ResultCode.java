package com.netease.htprotect.necrash.nis.crashreport;

/**
 * Zero means success, and every failure code is negative.
 */
public final class ResultCode {
  /** Indicate the success. */
  public static final int SUCCESS = 0;

  /** Indicate the failure. */
  public static final int FAILURE = -1;

  /** Indicate if input args are invalid. */
  public static final int ERROR_INVALID_ARG = -2;

    /** Indicate an unknown error. */
    public static final int ERROR_UNKNOWN = -3;

  // prevent instantiation
  private ResultCode() {}
}
