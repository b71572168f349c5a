// Stand-in for the host application: any window of the host.
package com.spss.psapi.extensions.ui;

public class NativeWindowHandle {
}
