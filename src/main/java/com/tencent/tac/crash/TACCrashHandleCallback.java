/*
 * Declares the hook an app supplies to add its own key-value pairs and binary content to a crash
 * upload, told which kind of crash occurred.
 */
package com.tencent.tac.crash;

import java.util.Map;

public interface TACCrashHandleCallback {

    /**
     * Codes, 0 to 7, to compare with the crashType argument.
     */
    int CRASHTYPE_JAVA_CRASH = 0;
    int CRASHTYPE_JAVA_CATCH = 1;
    int CRASHTYPE_NATIVE = 2;
    int CRASHTYPE_U3D = 3;
    int CRASHTYPE_ANR = 4;
    int CRASHTYPE_COCOS2DX_JS = 5;
    int CRASHTYPE_COCOS2DX_LUA = 6;
    int CRASHTYPE_BLOCK = 7;

    /**
     * 获取发生Crash时，应用自定义的上传的key-value对
     */
    Map<String, String> onCrashUploadKeyValues(int crashType, String errorType, String errorMessage, String errorStack);

    /**
     * 获取发生Crash时，应用自定义的上传的文件内容
     */
    byte[] onCrashUploadBinary(int crashType, String errorType, String errorMessage, String errorStack);
}
