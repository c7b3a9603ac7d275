package org.json.a.a;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds one value from the token stream with two parallel stacks. Each statusStack entry is the
 * state to resume, and each valueStack entry is the container or pending key for that level. Holds
 * mutable fields, so one instance handles one parse at a time.
 */
public class b
{
  // lexer
  private d b = new d((Reader)null);
  // current token
  private e c = null;
  // parser state
  private int d = 0;
  private LinkedList a;

  // state on top of the stack, or -1 when the stack is empty
  private int a(LinkedList statusStack)
  {
    if (statusStack.size() == 0)
      return -1;
    return ((Integer)statusStack.getFirst()).intValue();
  }

  // new object container from the factory, or the default one
  private Map a(a_2 factory)
  {
    if (factory == null)
      return new org.json.a.c();
    Map map = factory.b();
    if (map == null)
      return new org.json.a.c();
    return map;
  }

  // new array container from the factory, or the default one
  private List b(a_2 factory)
  {
    if (factory == null)
      return new org.json.a.a_2();
    List list = factory.a();
    if (list == null)
      return new org.json.a.a_2();
    return list;
  }

  // reads the next token; a missing token becomes a token of type -1
  private void c()
    throws IOException, c
  {
    this.c = this.b.c();
    if (this.c == null)
      this.c = new e(-1, null);
  }

  /**
   * Returns only from state 1. Any other way out throws c, with the lexer position when one is
   * available.
   */
  public Object a(Reader reader, a_2 factory)
    throws IOException, c
  {
    a(reader);
    LinkedList statusStack = new LinkedList();
    LinkedList valueStack = new LinkedList();
    do
    {
      c();
      switch (this.d)
      {
      case -1:
        throw new c(b(), 1, this.c);
      case 0:
        switch (this.c.a)
        {
        case 0:
          this.d = 1;
          statusStack.addFirst(new Integer(this.d));
          // A top-level scalar is the whole result, so state 1 then requires the end token (type
          // -1).
          valueStack.addFirst(this.c.b);
          break;
        case 1:
          this.d = 2;
          statusStack.addFirst(new Integer(this.d));
          valueStack.addFirst(a(factory));
          break;
        case 3:
          this.d = 3;
          statusStack.addFirst(new Integer(this.d));
          valueStack.addFirst(b(factory));
          break;
        default:
          this.d = -1;
        }
        break;
      case 1:
        if (this.c.a != -1)
          throw new c(b(), 1, this.c);
        return valueStack.removeFirst();
      case 2:
        switch (this.c.a)
        {
        case 0:
          // A map key must be a String; any other scalar value here is an error.
          if (this.c.b instanceof String)
          {
            valueStack.addFirst((String)this.c.b);
            this.d = 4;
            statusStack.addFirst(new Integer(this.d));
          }
          else
          {
            this.d = -1;
          }
          break;
        case 2:
          // Closing a nested map pops it and resumes the parent's state. Closing the outermost one
          // leaves it as the result.
          if (valueStack.size() > 1)
          {
            statusStack.removeFirst();
            valueStack.removeFirst();
            this.d = a(statusStack);
          }
          else
          {
            this.d = 1;
          }
          break;
        // Type 5 is skipped inside a map without changing state.
        case 5:
          break;
        default:
          this.d = -1;
        }
        break;
      case 3:
        switch (this.c.a)
        {
        case 0:
          ((List)valueStack.getFirst()).add(this.c.b);
          break;
        case 1:
          List parentList1 = (List)valueStack.getFirst();
          // A child container is attached to its parent before it is pushed, so it is filled in
          // place.
          Map childMap = a(factory);
          parentList1.add(childMap);
          this.d = 2;
          statusStack.addFirst(new Integer(this.d));
          valueStack.addFirst(childMap);
          break;
        case 3:
          List parentList2 = (List)valueStack.getFirst();
          List childList = b(factory);
          parentList2.add(childList);
          this.d = 3;
          statusStack.addFirst(new Integer(this.d));
          valueStack.addFirst(childList);
          break;
        case 4:
          if (valueStack.size() > 1)
          {
            statusStack.removeFirst();
            valueStack.removeFirst();
            this.d = a(statusStack);
          }
          else
          {
            this.d = 1;
          }
          break;
        case 5:
          break;
        default:
          this.d = -1;
        }
        break;
      case 4:
        switch (this.c.a)
        {
        case 0:
          // State 4 holds a pending key above its map. A scalar completes the entry, and the state
          // returns to the map's state.
          statusStack.removeFirst();
          String key1 = (String)valueStack.removeFirst();
          ((Map)valueStack.getFirst()).put(key1, this.c.b);
          this.d = a(statusStack);
          break;
        case 1:
          statusStack.removeFirst();
          String key2 = (String)valueStack.removeFirst();
          Map parentMap1 = (Map)valueStack.getFirst();
          Map childMap2 = a(factory);
          parentMap1.put(key2, childMap2);
          this.d = 2;
          statusStack.addFirst(new Integer(this.d));
          valueStack.addFirst(childMap2);
          break;
        case 3:
          statusStack.removeFirst();
          String key3 = (String)valueStack.removeFirst();
          Map parentMap2 = (Map)valueStack.getFirst();
          List childList2 = b(factory);
          parentMap2.put(key3, childList2);
          this.d = 3;
          statusStack.addFirst(new Integer(this.d));
          valueStack.addFirst(childList2);
          break;
        // Type 6 is skipped while a key waits for its value.
        case 6:
          break;
        default:
          this.d = -1;
        }
        break;
      default:
        break;
      }
      if (this.d == -1)
        throw new c(b(), 1, this.c);
    }
    while (this.c.a != -1);
    // Input ending in any state other than 1 is an error.
    throw new c(b(), 1, this.c);
  }

  public Object a(String text, a_2 factory)
    throws c
  {
    StringReader localStringReader = new StringReader(text);
    try
    {
      Object localObject = a(localStringReader, factory);
      return localObject;
    }
    catch (IOException localIOException)
    {
      // A StringReader is not expected to raise IOException; one is still wrapped with position
      // -1.
      throw new c(-1, 2, localIOException);
    }
  }

  public void a()
  {
    this.c = null;
    this.d = 0;
    this.a = null;
  }

  public void a(Reader reader)
  {
    // Resets parse state so the instance can be reused for a new input.
    this.b.a(reader);
    a();
  }

  // current position of the lexer
  public int b()
  {
    return this.b.a();
  }
}
