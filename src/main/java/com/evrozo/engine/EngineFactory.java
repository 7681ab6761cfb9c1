/*
 * Chooses a decoder for a recognition type and returns a new instance on every call, so separate
 * callers never share one decoder's stored result. Only four types have a decoder.
 */
package com.evrozo.engine;

import com.idcard.TengineID;
import com.evrozo.engine.decoder.BankCardEngine;
import com.evrozo.engine.decoder.BusinessLicenseEngine;
import com.evrozo.engine.decoder.DocumentEngine;
import com.evrozo.engine.decoder.IdCardEngine;

/**
 * 按识别类型创建解码器，没有解码器的类型返回null。
 */
public class EngineFactory {

    public Decoder createDecoder(TengineID id) {
        if (id == TengineID.TIDCARD2) {
            return new IdCardEngine();
        } else if (id == TengineID.TIDBANK) {
            return new BankCardEngine();
        } else if (id == TengineID.TIDBIZLIC) {
            return new BusinessLicenseEngine();
        } else if (id == TengineID.TIDDOCUMENT) {
            return new DocumentEngine();
        }
        // Every other TengineID, including null, falls through to here, so callers must null-check
        // before calling recognize.
        return null;
    }
}
