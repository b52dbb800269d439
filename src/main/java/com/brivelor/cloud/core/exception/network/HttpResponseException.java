/*
 * A checked exception that declares no fields, constructors or methods of its own.
 */
package com.brivelor.cloud.core.exception.network;

public class HttpResponseException extends Exception {
}
