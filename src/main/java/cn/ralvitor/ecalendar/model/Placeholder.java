/*
 * Declares the public class Placeholder with no fields or methods.
 */
package cn.ralvitor.ecalendar.model;

public class Placeholder{
}
