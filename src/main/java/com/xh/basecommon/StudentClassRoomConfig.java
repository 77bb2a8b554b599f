/*
 * One eagerly created instance holds the student id and school id as plain fields; both read 0
 * until a setter runs, and each setter simply overwrites the previous value.
 */
package com.xh.basecommon;

/**
 * 当前学生的课堂信息（学生 id、学校 id），登录时写入
 */
public class StudentClassRoomConfig {

    private static final StudentClassRoomConfig INSTANCE = new StudentClassRoomConfig();

    private long studentId;
    private int stuSchoolId;

    public static StudentClassRoomConfig getInstance() {
        return INSTANCE;
    }

    public long getStudentId() {
        return studentId;
    }

    public void setStudentId(long studentId) {
        this.studentId = studentId;
    }

    public int getStuSchoolId() {
        return stuSchoolId;
    }

    public void setStuSchoolId(int stuSchoolId) {
        this.stuSchoolId = stuSchoolId;
    }
}
