// Stand-in for the Banner library's (com.youth:banner) tap listener.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
