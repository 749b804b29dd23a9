/*
 * Each page this factory creates is a new MessageEncoder for the given connection. It is built
 * from the handler's shared settings and becomes the handler's head, linked to the previous head.
 */
package app.stats;

import app.link.ConnectionBase;
import page.Page;
import app.util.Factory;

class StatsPageFactory implements Factory {
   final StatsHttpHandler handler;
   private final ConnectionBase connection;

   @Override
   public Object create() {
      return this.createPage();
   }

   StatsPageFactory(StatsHttpHandler handler, ConnectionBase connection) {
      this.handler = handler;
      this.connection = connection;
   }

   public Page createPage() {
      this.handler.head = new MessageEncoder(this.handler.dispatcher, this.handler.link, this.connection, this.handler.clock, this.handler.config, this.handler.limit, this.handler.blockKey, this.handler.head);
      return this.handler.head;
   }
}
