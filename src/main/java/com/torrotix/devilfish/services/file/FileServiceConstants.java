/*
 * Constant strings naming the file service and its operations. FileService and FileServiceClient
 * both return SERVICE_NAME from getServiceName, so both sides report the same name.
 */
package com.torrotix.devilfish.services.file;

public interface FileServiceConstants {
    public static final String SERVICE_NAME = "FileService";
    
    /**
     * Each operation value is a distinct string, but not every value equals its field name, so
     * match against the constant's value.
     */
    public static final String FILE_GET_NAME = "FILE_GET";
    public static final String FILE_PUT_NAME = "FILE_PUT";
    public static final String FILE_DELETE_NAME = "FILE_DELETE";
    public static final String FILE_DELETE_ARRAY_NAME = "FILE_DELETE_ARRAY";
    public static final String GET_FILE_INFO_NAME = "GET_FILE_INFO_NAME";
    public static final String GET_DEEP_FILE_INFO_NAME = "GET_DEEP_FILE_INFO_NAME";
    public static final String GET_FILE_INFO_LIST_NAME = "GET_FILE_INFO_LIST_NAME";
    public static final String FILE_PUT_NAME_WITH_SIZE = "FILE_PUT_NAME_WITH_SIZE";
    
    public static final String GET_FILE_ARRAY = "GET_FILE_ARRAY";
    
    public static final String GET_FILTERED_FILE_INFO_LIST = "GET_FILTERED_FILE_INFO_LIST";
    
    public static final String GET_FILES = "GET_FILES";
    public static final String PUT_FILES = "PUT_FILES";
}
