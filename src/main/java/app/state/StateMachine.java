package app.state;

import bitset.IdentitySet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * <p>A state machine over enumeration states that implement {@link Stateful}.
 * Each state belongs to a group.  Entering a state of the current group moves
 * "within" the group and remembers the previous state.  Entering a state of a
 * group that is not on the stack moves "deeper", and entering a state of a group
 * that is already on the stack goes "back" to that group.  Entering a state of a
 * composite group (see {@link Composite}) starts the chain over.</p>
 */
public class StateMachine
{
  // the owner, passed along to the transition listeners
  private final Object owner;
  
  // locals
  private StateNode current;
  /**
   * Nodes of groups entered earlier, oldest at the bottom. The current node is never on it.
   */
  private final Stack stack;
  private final Set listeners;

  /**
   * <p>Creates a state machine with the given owner for identification 
   * purposes.</p>
   * @param owner a unique object that owns this state machine, often "this"
   *   but can be any useful object allowing different types of owners
   */
  public StateMachine(Object owner)
  {
    this.listeners = new IdentitySet();
    this.owner = owner;
    this.current = null;
    this.stack =new Stack();
  }

  /**
   * Adds the given listener to this state machine.
   * @param listener the listener to notify of state changes
   */
  public void addListener (ChangeListener listener)
  {
    this.listeners.add (listener);
  }

  /**
   * Enters each of the given states in order and then notifies the listeners
   * if the current state changed.
   * @param states the states to enter
   */
  public void enterStates(Enum... states)
  {
    // Null or empty does nothing and notifies no one.
    if (states == null || states.length == 0) return;
    
    // Compared by identity after all moves, so intermediate states get no onEnter or onExit.
    Enum oldState = (this.current == null ? null : this.current.current);

    // (1)
    // run through each of the given states before notifying anyone
    for (Enum state : states)
    {
      // Every state must implement Stateful, and its group must be an Enum implementing Composite,
      // or the casts in moveTo throw.
      this.moveTo(state);
    }

    // (2)
    // no need to notify if we didn't actually change states
    Enum newState = this.current.current;
    // Order is the old state's onExit, then every ChangeListener with back false, then the new
    // state's onEnter.
    if (oldState != newState)
    {
      // tell the old state that it is being left
      if (oldState != null)
      {
        ((Stateful) oldState).getListener().onExit(this, this.owner);
      }
      for (Iterator listeners=this.listeners.iterator(); listeners.hasNext();)
        ((ChangeListener)listeners.next()).onChange(this.current.current, false);
      
      Stateful stateful = (Stateful) this.current.current;

      // tell the new state that it was entered
      stateful.getListener().onEnter(this, this.owner);
    }
  }

  /**
   * Enters the given other states first and then the given state, and notifies
   * the listeners if the current state changed.
   * @param state the state in which this state machine should end up
   * @param others states to enter before the given state, may be null
   */
  public void enterState(Enum state, Enum[] others)
  {
    Enum oldState = (this.current == null ? null : this.current.current);
    
    if (others != null && others.length > 0)
    {
      // set-up the other states first
      for (Enum s : others) // others.length >= 1
      {
        this.moveTo(s);
      }
    }

    // do the initially intended state last to make this state the 
    // new current state
    this.moveTo(state);
    
    // Only the final state is compared; the other states are entered silently.
    Enum newState = this.current.current;
    if (oldState != newState)
    {
      // tell the old state that it is being left
      if (oldState != null)
      {
        ((Stateful) oldState).getListener().onExit(this, this.owner);
      }
      for (Iterator listeners=this.listeners.iterator(); listeners.hasNext();)
        ((ChangeListener)listeners.next()).onChange(this.current.current, false);
      
      Stateful stateful = (Stateful) this.current.current;

      // tell the new state that it was entered
      stateful.getListener().onEnter(this, this.owner);
    }
  }
    
  /**
   * Transitions without issuing any notifications.
   * @param state the state to which the state machine should transition
   */
  private void moveTo(Enum state)
  {
    // (1)
    // no need to do anything if the new state and old state are the same
    if (this.current != null && this.current.current == state)
    {
      return;
    }

    // (2)
    // get the group for this enumeration - the group is an enumeration
    // item that represents the containing type of this enumeration item
    Enum group = (Enum) (((Stateful) state).getGroup());

    // (3)
    // a non-composite group keeps the existing state chain
    if (!(((Composite)group).isComposite()) && this.current != null)
    {
      // (4)
      // is the new state in a different group than the current one?
      if (group != this.current.group)
      {
        // (5)
        // is the group of the new state already somewhere in the stack?
        // if it is, then we're going "back" to it, if it's not, then
        // we're going forward
        boolean forward = true;
        
        // Scans the stack by group identity; the current node's group was already ruled out above.
        for (Iterator stack=this.stack.iterator(); stack.hasNext(); )
        {
          if (((StateNode)stack.next()).group == group)
          {
            forward = false;
            break;
          }
        }
        
        if (forward)
        {
          // (6)
          // forward into a group we have not been in before - push the
          // current node and start a new one
          this.stack.push (this.current);
          // The pushed node keeps its history, so going back to its group restores it.
          this.current = new StateNode(this, state);
          return;
        }

        // (7)
        // back to a group we've already been in - pop "up" until the groups match
        while (this.current.group != group)
        {
          // This ends before the stack empties because the scan found the group in it. Nodes above
          // it are dropped along with their history.
          this.current = (StateNode) this.stack.pop ();
        }

        // (8)
        // newState and currentState are the same - don't do anything
        if (this.current.current == state)
        {
          return;
        }
      }
      
      // (9)
      // back/forward in the same group - are we simply back to where we came from?
      Enum oldState = null;
      boolean backInTree = false;
      // Stack iterates like a Vector, so index 0 is the oldest state pushed.
      Object[] toStates = this.current.children.toArray();

      for (int i=0; i<toStates.length; ++i)
      {
        Enum next = (Enum) toStates[i];

        // if we hit the oldState and the next thing is the newState, then we've
        // gone back to where we've been before
        if (oldState == this.current.current && next == state)
        {
          backInTree = true;
          break;
        }
        
        oldState = next;
      }
      
      if (!backInTree)
      {
        // (10)
        // leaving current state to enter new state - keep the current
        // state in the children stack
        this.current.children.push(this.current.current);
        // For example, with history [A] and current B, entering C gives history [A, B] and current
        // C.
        this.current.current = state;
      }
      else
      {
        // (11)
        // returning to a state we were in, going "back" - pop the children
        // stack until we arrive at the state we're entering
        Enum currentState = this.current.current;
        // Stops once the top of the history is the state being left, or the target state has
        // become current.
        for (; this.current.children.peek() != currentState && this.current.current != state; )
        {
          this.current.current = (Enum) this.current.children.pop ();
        }
      }
      return;
    }
    
    // (12)
    // a composite group, or no state yet - start the state chain over
    this.stack.clear ();
    // Drops every earlier node, so a composite group's state, or the first state ever, begins a
    // fresh chain.
    this.current = new StateNode (this, state);
  }

  /**
   * Leaves the current group and goes back to the node below it on the stack.
   * @return false if there is no current state, the current group is composite
   *   or there is nothing to go back to; true if the state changed
   */
  public boolean exitState()
  {
    boolean success = false;
    // A composite group cannot be left this way, and there must be a node to return to.
    if (this.current != null && (!((Composite)this.current.group).isComposite()))
    {
      if (!this.stack.empty ())
      {
        // tell the old state that it is being left
        ((Stateful) this.current.current).getListener().onExit(this, this.owner);
        // The node being left is discarded with its history; the popped node resumes at its own
        // current state.
        this.current = (StateNode) this.stack.pop ();
        // Listeners get back true here, unlike in the enter methods.
        for (Iterator listeners=this.listeners.iterator(); listeners.hasNext();)
          ((ChangeListener)listeners.next()).onChange(this.current.current, true);
        // tell the new state that it was entered
        ((Stateful) this.current.current).getListener().onEnter(this, this.owner);
        success = true;
      }
    }
    return success;
  }

  /**
   * Returns every state on the path to the current state, oldest first.
   * @return the states, or null if no state has been entered
   */
  public List getStatePath()
  {
    List returnValue = null;
    if (this.current != null)
    {
      returnValue = new ArrayList();
      // The stack iterates oldest first; each node contributes its history, then its current
      // state.
      for (Iterator i=this.stack.iterator(); i.hasNext(); )
      {
        StateNode n = (StateNode) i.next();
        for (Iterator j=n.children.iterator(); j.hasNext(); )
        {
          returnValue.add(j.next());
        }
        returnValue.add(n.current);
      }
      for (Iterator i=this.current.children.iterator(); i.hasNext(); )
      {
        returnValue.add(i.next());
      }
      // For example, a stacked node with history [A] and current B, then current X, gives [A, B,
      // X].
      returnValue.add(this.current.current);
    }
    return returnValue;
  }
  
  /**
   * Rebuilds the state path from the given states, as returned by getStatePath ().
   * @param states the states, oldest first
   * @return true if states were restored; false if none were given and the machine was cleared
   */
  public boolean restoreStates(List states)
  {
    boolean returnValue = false;
    if (states != null && (!states.isEmpty()))
    {
      // The old state is told it is left even if it is also the restored one.
      if (this.current != null)
      {
        // tell the old state that it is being left
        ((Stateful) this.current.current).getListener().onExit(this, this.owner);
      }
      this.stack.clear();
      this.current = null;
      
      Enum currentGroup = null;    
      for (Iterator i=states.iterator(); i.hasNext(); )
      {
        Enum state = (Enum) i.next();
        if (this.current == null)
        {
          // initial case
          this.current = new StateNode(this, state);
          currentGroup = (Enum) ((Stateful) state).getGroup();
        }
        else
        {
          // Only adjacent states are grouped: a change of group starts a new node, and composite
          // groups get no special handling.
          if (((Stateful) state).getGroup() != currentGroup)
          {
            // we're changing groups - move the current state to the stack
            // and make the new state the current state
            this.stack.push(this.current);
            this.current = new StateNode(this, state);
            currentGroup = (Enum) ((Stateful) state).getGroup();
          }
          else
          {
            // we're moving "in" within the group to a sub-state - push the
            // current state and make the new state the current state
            this.current.children.push(this.current.current);
            this.current.current = state;
          }
        }
      }
      
      // Notifies every time with back false, even when the restored state equals the old one.
      for (Iterator listeners=this.listeners.iterator(); listeners.hasNext();)
        ((ChangeListener)listeners.next()).onChange(this.current.current, false);

      // tell the new state that it was entered
      ((Stateful) this.current.current).getListener().onEnter(this, this.owner);
      returnValue = true;
    }
    else
    {
      // clear everything
      this.stack.clear();
      // Clearing notifies no one, not even the state being left.
      this.current = null;
    }
    return returnValue;
  }
}
