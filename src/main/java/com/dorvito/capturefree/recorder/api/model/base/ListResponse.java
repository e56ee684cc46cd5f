/*
 * Generic page holding items and a total count; isEmpty treats a null list the same as an empty
 * one.
 */
package com.dorvito.capturefree.recorder.api.model.base;

import java.util.List;

public class ListResponse<T> extends ApiResponse.Payload {

   public List<T> items;
   public int total;

   public boolean isEmpty() {
      return items == null || items.size() == 0;
   }
}
