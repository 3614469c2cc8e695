// Stand-in for Umeng social's (com.umeng.socialize) platform names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only two platforms, unlike Umeng's SHARE_MEDIA, which lists many.
     */
    WEIXIN, QQ
}
