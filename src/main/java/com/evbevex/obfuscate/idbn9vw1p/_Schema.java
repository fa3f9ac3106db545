package com.evbevex.obfuscate.idbn9vw1p;

import java.util.Vector;

/**
 * A simple class to describe a Schema consisting of entity classes
 * and attachments (attributes and inversions).
 *
 */
public class _Schema implements _CuAppendable
{

  private _Cu schemaCu;

  Vector entries = new Vector();

  /**
   * The entityClasses in this Schema
   */
  Vector entityClasses = new Vector();

  /**
   * The attachments (attributes and inversions) in this Schema
   */
  Vector attachments = new Vector();

  public _Schema(_Cu schemaCu)
  {
    // A null schemaCu is kept as null; appendTo then appends nothing and getCu returns a freshly
    // allocated empty Cu.
    if (schemaCu != null)
    {
      this.schemaCu = _Cu.alloc(schemaCu);
    }
  }

  void addEntityClass(_EntityClass ec)
  {
    // Duplicates are detected by id alone with a linear scan; addAttachment has no such check.
    if (containsEntityClass(ec))
      throw new RuntimeException("Double declaration of EntityClass with id " + ec.getId());
    entityClasses.addElement(ec);
  }

  void addAttachment(_Attachment a)
  {
    attachments.addElement(a);
  }

  boolean containsEntityClass(_EntityClass ec)
  {
    for (int i = 0; i < entityClasses.size(); i++)
    {
      _EntityClass entityClass = (_EntityClass) entityClasses.elementAt(i);
      if (entityClass.getId() == ec.getId())
        return true;
    }
    return false;
  }

  public void checkConsistency()
  {
    for (int i = 0; i < attachments.size(); i++)
    {
      _Attachment a = (_Attachment) attachments.elementAt(i);
      // The first attachment with inconsistency set stops the whole check with an exception.
      if (a.inconsistency != null)
        throw new RuntimeException(a.inconsistency);
      if (a instanceof _Inversion)
      {
        _Inversion inv = (_Inversion) a;
        // Every inversion must have its inverse set before the schema passes the check.
        if (inv.getInverseInversion() == null)
          throw new RuntimeException("Missing inverse for " + a);
      }
    }
  }

  public void appendTo(_Cu to)
  {
    if (schemaCu != null) to.append(schemaCu);
  }

  public _Cu getCu()
  {
    if (schemaCu != null)
      return _Cu.alloc(schemaCu);
    return _Cu.alloc();
  }

  public String toString()
  {
    return "Schema[ " + schemaCu + "]";
  }
}
