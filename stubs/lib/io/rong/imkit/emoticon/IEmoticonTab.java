// Stand-in for RongCloud IMKit's IEmoticonTab: an emoticon tab of the input bar (none are drawn by the stand-in).
package io.rong.imkit.emoticon;

public interface IEmoticonTab {
}
