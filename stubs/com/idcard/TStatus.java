// Stand-in for the OCR engine's status codes (the engine itself is a native library that cannot be had).
package com.idcard;

public enum TStatus {
    TR_OK,
    TR_FAIL,
    ERR_HTTP_RECEIVE_400,
    TR_ENGINE_ERROR
}
