/*
 * One level of a StateMachine's stack: a group, its current state, and the earlier states of that
 * group in children.
 */
package app.state;

import java.util.Stack;

/*package*/ class StateNode
{
  final StateMachine owner;
  final public Enum  group;
  final public Stack children;
  public Enum current;

  public StateNode (StateMachine owner, Enum state)
  {
    this.owner    = owner;
    this.group    = (Enum) ((Stateful) state).getGroup ();
    this.children = new Stack ();
    this.current  = state;
  }
}
