package com.priririx.im.model;

/** 用户协议：与隐私政策同样的标题、HTML 正文与更新时间 */
public class AgreementData extends PolicyData {
    public AgreementData(String title, String content, String updateTime) {
        super(title, content, updateTime);
    }
}
