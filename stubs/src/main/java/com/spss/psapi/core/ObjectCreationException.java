// Stand-in for the host application: an object could not be created.
package com.spss.psapi.core;

public class ObjectCreationException extends Exception {
}
