/*
 * Declares an empty controller class with no fields or methods.
 */
package com.dorvero.bigbrother.controllers;

public class HttpCDownload {
}
