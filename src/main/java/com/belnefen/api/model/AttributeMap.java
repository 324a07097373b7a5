/*
 * Base for the response models: a string-keyed bag of raw JSON values, where a missing key reads
 * as null.
 */
package com.belnefen.api.model;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap
{
  private Map attributes = new HashMap();
  
  public final Object getAttribute(String key)
  {
    return this.attributes.get(key);
  }
  
  public final void setAttribute(String key, Object value)
  {
    this.attributes.put(key, value);
  }
}
