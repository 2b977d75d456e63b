/*
 * Declares an empty class with no constants or members.
 */
package com.eg.ftbl.framework.service.auth.constant;

public class FrameworkConstant {
}
