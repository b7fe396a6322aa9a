package com.dorlatro.rest;

/**
 * Constants shared by the REST API clients and their services.
 */
public class RestApiConstants {
}
