/*
 * A read-only Serializable holder for one course material. The preview page receives it through an
 * intent extra. It has no setters, so all of its values come from deserialization.
 */
package com.xh.lkrdstu.studesktop.bean;

import java.io.Serializable;

/**
 * 课程资料（服务端下发，预览页通过 intent 传入）
 * viewedPoint：上次观看位置，UploadNowProgressBean 的 JSON
 */
public class MaterialInfoDTO implements Serializable {
    /**
     * A fixed serial version. Java serialization refuses to read an instance whose stored version
     * differs from the class's own.
     */
    private static final long serialVersionUID = 1L;

    private String lessonMaterialId;
    private String courseNo;
    private String resourceId;
    private String materialName;
    private String viewedPoint;

    public String getLessonMaterialId() {
        return lessonMaterialId;
    }

    public String getCourseNo() {
        return courseNo;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public String getViewedPoint() {
        return viewedPoint;
    }
}
