// Stand-in for React Native's ReadableMap: a map handed in from JS.
package com.facebook.react.bridge;

public interface ReadableMap {
  ReadableMapKeySetIterator keySetIterator();

  double getDouble(String name);
}
