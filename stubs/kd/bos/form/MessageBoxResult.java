// Stand-in for the platform's answers to a message box (OK answers as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
