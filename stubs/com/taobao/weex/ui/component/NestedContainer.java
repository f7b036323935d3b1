// Stand-in for Weex's nested page container type (the Weex SDK is not served here).
package com.taobao.weex.ui.component;

/**
 * Empty in this stub, while Weex's interface declares methods such as renderNewURL and reload.
 */
public interface NestedContainer {
}
