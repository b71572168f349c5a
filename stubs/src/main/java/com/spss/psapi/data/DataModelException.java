// Stand-in for the host application: a column or its metadata could not be made.
package com.spss.psapi.data;

public class DataModelException extends Exception {
}
