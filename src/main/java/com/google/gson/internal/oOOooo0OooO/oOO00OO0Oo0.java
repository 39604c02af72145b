package com.google.gson.internal.oOOooo0OooO;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class oOO00OO0Oo0 {
  private static final oOO00OO0Oo0 Oo00oOooOoooO =
      JavaVersion.getMajorJavaVersion() < 9 ? new Oo00oOooOoooO() : new o0oOoooOoo00o_2();

  public static oOO00OO0Oo0 Oo00oOooOoooO() {
    return Oo00oOooOoooO;
  }

  /* Makes the given object accessible. */
  public abstract void Oo00oOooOoooO(AccessibleObject ao);
}
