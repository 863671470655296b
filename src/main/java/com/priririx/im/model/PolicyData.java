package com.priririx.im.model;

/** 服务端下发的法律文本（隐私政策）；页面只展示 HTML 正文，标题与更新时间写在正文里 */
public class PolicyData {
    private final String content;

    public PolicyData(String title, String content, String updateTime) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
