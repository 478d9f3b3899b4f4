// Stand-in of the host platform (kd.bos): how a form is opened.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
