/*
 * Declares a public class with no fields, methods or annotations.
 */
package com.dortavik.cms.dao.impl;

public class MetaDaoImpl {

}
