/*
 * Provides a Redis-backed lock on the key "lock:" + name, borrowing a pooled connection for each
 * call. lock polls SETNX every 10 ms, storing a fresh UUID with a millisecond expiry, and returns
 * that UUID as the token. unlock deletes the key only while it still holds that token.
 */
package com.renrovio.utility.cache;

import java.util.List;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

public class RedisLock {
   private final JedisPool jedispool;

   public RedisLock(JedisPool jpool){
      jedispool = jpool;
   }

   /**
    * Returns null if acquiretimeout ms pass without winning SETNX, or if any exception occurs; an
    * acquiretimeout of 0 returns null at once.
    */
   public String lock(String lockname, long acquiretimeout, long locktimeout) {
      Jedis jedis = null;
      String lockflag = null;
      try{
         jedis = jedispool.getResource();
         String identifier = UUID.randomUUID().toString();
         String lockKey = "lock:" + lockname;
         long end = System.currentTimeMillis() + acquiretimeout;
         while(System.currentTimeMillis() < end){
            if(jedis.setnx(lockKey, identifier) == 1){
               // The expiry is set in milliseconds, so a timeout under 1000 ms still keeps the key.
               jedis.pexpire(lockKey, locktimeout);
               lockflag = identifier;
               return lockflag;
            }

            // ttl gives -1 for a key that exists with no expiry; giving it locktimeout here lets
            // such a key still lapse.
            if (jedis.ttl(lockKey) ==-1 ){
               jedis.pexpire(lockKey, locktimeout);
            }

            try {
               Thread.sleep(10);
            } catch(InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         }
      }catch(Exception e){

	  }finally{
         if (jedis != null){
            jedis.close();
         }
      }
      return lockflag;
   }

   public boolean unlock(String lockname, String lockflag) {
      Jedis jedis = null;
      String lockKey = "lock:" + lockname;
      boolean flag = false;
      try{
         jedis = jedispool.getResource();
         while(true){
            jedis.watch(lockKey);
            if (lockflag.equals(jedis.get(lockKey))){
               Transaction transaction = jedis.multi();
               transaction.del(lockKey);
               List<Object> result = transaction.exec();
               // A null exec means the watched key changed after WATCH, so the loop watches and
               // compares the token again.
               if (result == null){
                  continue;
               }
               flag = true;
            }
            // Also reached when the stored value is not this token, for example after expiry or
            // another holder's lock, and then false is returned.
            jedis.unwatch();
            break;
         }
      }catch(Exception e){

      }finally{
         if (jedis != null){
            jedis.close();
         }
      }
      return flag;
   }
}
