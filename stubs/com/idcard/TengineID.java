// Stand-in for the OCR engine's recognition kinds (the engine itself is a native library that cannot be had).
package com.idcard;

public enum TengineID {
    TIDCARD2,
    TIDDOCUMENT,
    TIDBANK,
    TIDBIZLIC,
    TIDLPR,
    TIDJSZCARD,
    TIDXSZCARD,
    TIDTICKET,
    TIDSSCCARD,
    TIDPASSPORT,
    TIDEEPHK,
    TIDBQLABLE
}
