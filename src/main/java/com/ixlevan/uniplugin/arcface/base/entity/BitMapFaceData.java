package com.ixlevan.uniplugin.arcface.base.entity;

import java.util.Map;

/**
 * 图片人脸数据的结果：是否成功、结果码、信息与数据集合
 */
public class BitMapFaceData {
    private boolean suc;
    private int code;
    private String msg;
    private Map map;

    public BitMapFaceData(boolean suc, int code, String msg, Map map) {
        this.suc = suc;
        this.code = code;
        this.msg = msg;
        this.map = map;
    }

    public boolean isSuc() {
        return suc;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Map getMap() {
        return map;
    }
}
