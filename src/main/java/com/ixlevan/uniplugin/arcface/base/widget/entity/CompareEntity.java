package com.ixlevan.uniplugin.arcface.base.widget.entity;

import com.arcsoft.face.FaceFeature;

/**
 * 比对目标：名称与人脸特征
 */
public class CompareEntity {
    private String name;
    private FaceFeature faceFeature;

    public CompareEntity(String name, FaceFeature faceFeature) {
        this.name = name;
        this.faceFeature = faceFeature;
    }

    public String getName() {
        return name;
    }

    public FaceFeature getFaceFeature() {
        return faceFeature;
    }
}
