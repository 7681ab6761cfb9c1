/*
 * Holds the outcome of a face comparison: a result code checked against ResultCode.SUCCESS, a
 * message, a similarity score and the reasons the image is unsuitable. Callers fill the public
 * fields, and getSuitableMessage prefers those reasons over errorMessage.
 */
package com.calverex.ksout.result;

import java.util.ArrayList;
import java.util.List;

public class CompareResult {

    /**
     * 结果代码
     */
    public int errorCode = -1;
    /**
     * 错误消息
     */
    public String errorMessage;
    /**
     * 人脸比对相似度
     */
    public double similar;


    /**
     * 建议图片提供者不合格的理由
     */
    public List<String> notEligibleMessages = new ArrayList<>();


    /**
     * 是否成功
     *
     * @return true：表示成功;false:表示失败；
     */
    public boolean isSuccess() {
        return errorCode == ResultCode.SUCCESS;
    }

    public boolean isEligible() {
        return notEligibleMessages.isEmpty();
    }


    /**
     * Returns the single reason unchanged, several reasons joined by newlines, or errorMessage
     * when the list is empty.
     */
    public String getSuitableMessage() {
        if (!isEligible()) {
            int size = notEligibleMessages.size();
            if (size == 1)
                return notEligibleMessages.get(0);

            StringBuilder sb = new StringBuilder();

            for (int i = 0, count = notEligibleMessages.size(); i < count; i++) {

                sb.append(notEligibleMessages.get(i));

                // The separator is skipped after the last item, so three reasons a, b, c give
                // "a\nb\nc" with no trailing newline.
                if (i < count - 1) {
                    sb.append("\n");
                }

            }

            return sb.toString();

        } else
            return errorMessage;
    }


}
