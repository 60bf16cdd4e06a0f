package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * This has all utitlity methods for DataBase Handling.
 *<p>
 */

public class DataBaseHandler {

	/**
	 * Lazily created single instance, shared by every caller.
	 */
	private static DataBaseHandler handler; 
	private Logger logger = 
		     Logger.getLogger(getClass().getName());
	private UserTransaction userTransaction;
	private InitialContext ctx = 
		new InitialContext();
        /**
         * Counts per thread the begin calls inside a transaction that beginTransaction itself opened,
         * so only the outermost commit or rollback acts on it.
         */
        private static ThreadLocal txnState = new ThreadLocal();
	/**
	 * This returns the DatabaseHandler instance.
	 *@return DataBaseHandler, the dabase handler.
	 */
	public static DataBaseHandler getHandler() 
	             throws Exception{

		 // The check and assignment are not synchronized, so two threads calling at once can each
		 // build an instance.
		 if(handler == null){

			 handler = new DataBaseHandler();

		 }

		 return handler;

	 }

	 private DataBaseHandler() throws Exception{

		 // Fails at construction if no UserTransaction is bound in the naming context.
		 userTransaction = 
			   (UserTransaction)ctx.lookup("UserTransaction");

	 }

	 /**
	  * This begins the transaction if the transaction
	  * is not already started.
	  */
	 public void beginTransaction() throws Exception{

		 logger.finer("Beginning Transaction.");
		 Integer depth = (Integer)txnState.get();
		 // An already active transaction is joined, not nested: the count goes up and the outer
		 // owner commits or rolls back. One this handler did not open is left uncounted.
		 if(userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION){	
		    userTransaction.begin();
		    depth = new Integer(0);
		 }
		 if(depth != null){
		    txnState.set(new Integer(depth.intValue() + 1));
		 }
	 }

	 /**
	  * This commits the transaction.
	  */
	 public void commitTransaction() throws Exception{

		 logger.finer("Commiting Transaction.");
                 Integer depth = (Integer)txnState.get();
		 // With no count nothing is committed; a joined call only counts down.
		 if((depth != null) && (depth.intValue() > 1)){
		       txnState.set(new Integer(depth.intValue() - 1));
		 }else if(depth != null){
		       try {
   		            // The count is cleared even when commit throws, so a later rollback on the same
   		            // thread does nothing.
   		            userTransaction.commit();
                       } finally { txnState.set(null); }
		  
                 }

	 }

	 /**
	  * This rolls back the transactions.
	  */
	 public void rollback() throws Exception{

		 logger.finer("Rolling back.");
		 Integer depth = (Integer)txnState.get();
		 // Rolls back only a transaction this thread began here; joined calls are left to their
		 // owner.
		 if((depth != null) && (depth.intValue() > 1)){
		       txnState.set(new Integer(depth.intValue() - 1));
		 }else if(depth != null){
		       try {
   		            userTransaction.rollback();
                       } finally { txnState.set(null); }
                 }

	 }
	 /**
	  * This adds a given DataObject into the dabase.
	  *@param  dataObj This represents the DataObject to be added 
	  *into the database.
	  *@return DataObject, the added dataObject.
	  */
	 public DataObject addObject(DataObject dataObj) 
	                           throws Exception{

		 logger.log(Level.FINER, "Adding:{0} ",dataObj);
		 return DataAccess.add(dataObj);

	 }

	 /**
	  * This gets required DataObject from the database
	  * based on primary key of the tablename.
	  *@param instance This represent an instance of the 
	  *DataObject to retrive from the database.
	  *@return DataObject DataObject retrived from the 
	  * database, or null if it is not present.
	  */

	 public DataObject getObject(Row instance) 
	                       throws Exception{

	       String tableName = instance.getTableName();
             DataObject dataObj = null;
            
	     try{

		    logger.log(Level.FINER,"Retrieving {0} from table {1}",new Object[]{instance,tableName});
		   
		    // The row serves as the primary-key lookup for its own table.
		    dataObj = DataAccess.get(tableName,instance); 

	            if(dataObj == null)
		    {
		        logger.finer("DataObject is null. Returning null");
                        return null;
                    }

	            Iterator it = dataObj.getRows(tableName);
                   
		    // A result with no rows of the asked table counts as absent, same as null.
		    if(it.hasNext())
		        return dataObj;
		    else
                    {
			logger.log(Level.FINER,"There are no rows for table:{0} in DO. Returning null",tableName);
			return null;
		    }
		       
	         }catch(Exception ex){

			// Any lookup failure is swallowed and reported as absent, so callers cannot tell a
			// missing object from a database error.
			logger.log(Level.SEVERE,ex.getMessage(),ex);
                        logger.log(Level.SEVERE,"getObject throws Excep: {0}Assuming Object not in DB",ex.getMessage());
                        return null;
	         }
     }

	 /**
	  * This updates the given DataObject with the distributed database.
	  *@param dataObj This represents the DataObject to be updated.
	  *@return DataObject, the updated DataObject.
	  */
	 public DataObject updateObject(DataObject dataObj) 
	                                       throws Exception{

		 logger.log(Level.FINER,"Updating:{0} ",dataObj);
		 return DataAccess.update(dataObj);

	  } 

	  /**
	   * This removes the given row from the database.
	   *@param key The row to be deleted from the
	   *DataBase.
	   */
	  public void deleteObject(Row key){

	        try{

		     logger.log(Level.FINER,"Deleting {0}",key);
		     DataAccess.delete(key);

		}catch(Exception ex){

		        // Failures are recorded with the deployment error holder and not rethrown, so the
		        // caller's transaction still commits.
		        DeploymentObjectsHolder.addError(ex);
			String msg = ex.getMessage();			
			logger.log(Level.SEVERE,
				  "Error while deleting: {0} message={1}",new Object[]{key,msg});
			logger.log(Level.SEVERE, ex.getMessage(),ex);
                }
	   }

	   /**
	    * This gets a set of dataobjetcs from the database
	    * based on the search criteria.
	    *@param query This is the query for searching.
	    *@return DataObject the collection of objects.
	    *@exception Exception
	    */
	   public DataObject getObjects(SelectQuery query) 
                        throws Exception{

		 logger.finer("Retrieving objects..");

		 return DataAccess.get(query);
		

	    } 

	    /**
	     * This checks whether the object with 
	     * the given primary key is present in 
	     *the DataBase or not.
	     *@param instance The primary keys representation.
	     *@return boolean, true if present, false if not.
	     *@exception Exception
	     */
	     public boolean isObjectPresent(Row instance) 
	                          throws Exception{

		     // False also when the lookup failed, because getObject returns null on any exception.
		     DataObject dataObj = getObject(instance);
                     if(dataObj == null) 
                         return false;
                     else
			 return true;

	      }

	    /**
	     * This checks whether the DS is started on the right host and the path.
	     */
	     public static boolean checkHostAndPath() throws Exception {
                 String host = InetAddress.getLocalHost().getHostName();
                 String path = System.getProperty("jboss.home.dir");
		 // Selects every column of every TierComponent row.
		 SelectQuery sq = new SelectQueryImpl(Table.getTable("TierComponent"));
                 sq.addSelectColumn(Column.getColumn(null, "*"));
                 DataObject tierComponents = DataAccess.get(sq);
                return checkHostAndPath(host, path, tierComponents);
        }
        private static boolean checkHostAndPath(String host, String path, DataObject d) throws Exception {
                // Only the first row counts; with several tier components the rest are ignored.
                Row tierComponent = d.getFirstRow("TierComponent");
                String dbpath = (String)tierComponent.getOriginalValue("PATH");
                String hostname = (String)tierComponent.getOriginalValue("HOST");
                // Both must match exactly, including case and path separators.
                return path.equals(dbpath) && host.equals(hostname);
        }



	  /**
	   * This updates the status of a tier Component.
	   *@param tcvo This is the DataObject containing the TierComponent row.
	   *@param status This is the status to be set.
	   *@return DataObject The updated DataObject.
	   *@exception Exception
	   */
	   public DataObject updateTierStatus(DataObject tcvo, Integer status, String id)  
	                                 throws Exception{

		   // The status is changed in memory before the transaction starts, so a failed update
		   // still leaves the changed row in the passed DataObject.
		   Row tierComponent = tcvo.getFirstRow("TierComponent");
		   tierComponent.set("STATUS", status);
		   tcvo.updateRow(tierComponent);
		   try{

			   beginTransaction();
                           tcvo = updateObject(tcvo);
			   commitTransaction();
			   return tcvo;

		   }catch(Exception ex){

                        logger.log(Level.SEVERE,ex.getMessage(),ex);
                           
                   	rollback();
			throw ex;
 
                   }

	   }

	   /**
	    * This handles the installation of the application 
	    * at application leve deployment stage.
	    *@param descriptor, This has the application and module value objects.
	    *@exception InstallationException, this exception is 
	    *thrown if any error occurs in application installation.
	    *@exception Exception
	    */
	    public void handleInstallation(ApplicationDescriptor descriptor) throws Exception{

		DataObject appvo = descriptor.getAppVo(); 
		Row approw = appvo.getFirstRow("Application");
		 
		//First check is there any application already installed with the same name.If already installed with the same name
		//show the error.
		  
		String appName = approw.get("APPLICATIONNAME").toString();
		  
		// The application row is used as its own primary-key lookup to reject duplicate names.
		DataObject presentinDB = getObject(approw);
		if(presentinDB != null){

			String msg = "Application with name "+appName+" already exists. ";
			msg= msg+"Please give a different application name in ";
			msg = msg+"Application level deployment descriptor ";
			throw new InstallationException(msg);

		}
		// Check if server is started and any appdependency is set
		if (StartupParams.serverStarted) 
		{
			Iterator dependencies = appvo.getRows("AppDependency");
			while (dependencies.hasNext())
			{
				Row dependentApp = (Row)dependencies.next();

				Object dependentNameObj = dependentApp.get("DEPAPPLICATIONNAME");

				// Rows with no dependent name are skipped, not rejected.
				if (dependentNameObj != null) 
				{
					String dependentName = dependentNameObj.toString();
					Row dependentAppKey = new Row("Application");
					dependentAppKey.set("APPLICATIONNAME",dependentName);

					DataObject dependentObj = getObject(dependentAppKey);

					if (dependentObj == null )
					{
						String msg = "Dependent Application "+dependentName+" is not ";
						msg = msg+"installed";
						throw new InstallationException(msg);
					}

					Row firstRow= dependentObj.getFirstRow("Application");
					// A dependent application must be fully DEPLOYED; any other status, in any
					// case, blocks installation.
					String status = (firstRow.get("STATUS")).toString();

					if(!status.equalsIgnoreCase(DeploymentConstants.DEPLOYED))
					{
						String msg = "Dependent Application "+dependentName+" is not deployed";
						throw new InstallationException(msg);
					}
				}
			}
		}
      
		DataObject modulesAndInstances = descriptor.getModulesAndInstances();

		java.util.Iterator moduleRows = modulesAndInstances.getRows("Module"); 
		 
		// All module names are checked before anything is written, so a clash leaves the database
		// untouched.
		while(moduleRows.hasNext()){

  			Row mvo = (Row)moduleRows.next();
  			String moduleName = mvo.get("MODULENAME").toString();

  			Row modulePK = new Row("Module");
  			modulePK.set("MODULENAME",moduleName);
  			DataObject modulePresentinDB = getObject(modulePK);
  			if(modulePresentinDB != null){

     				String msg = "Module with name "+moduleName+" already exists. ";
     				msg= msg+"Please give a different module name in module.xml of ";
     				msg = msg+mvo.get("EARFILE");
		 		throw new InstallationException(msg);
  			}
		}

		  //Now persist everything to DB.
		  try{

			  beginTransaction();
                          // Only the application object is stored here; modules and instances are
                          // stored separately through handleModuleInstallation.
                          addObject(appvo);
		
			  commitTransaction();

		  }catch(Exception ex){

                        logger.log(Level.SEVERE,ex.getMessage(),ex);    
                   	  rollback();
			  throw ex;
 
                   }
  		}

		/**
	    * This adds the module and module instance objects to the DataBase.
	    *@param mvo, This is the DataObject containing the module.
	    *@param mivo, This is the DataObject containing the module instances.
	    *@throws exception
	    */
	    public void handleModuleInstallation(DataObject mvo, DataObject mivo) throws Exception{
	
		try{

                     // Both objects are added in one transaction, so a failure in either rolls
                     // back both when this call opened it.
                     beginTransaction();

                     addObject(mvo);
                     addObject(mivo);


		     commitTransaction();

 		}catch(Exception ex){

                        logger.log(Level.SEVERE,ex.getMessage(),ex);
                           
                   	rollback();
			throw ex;
 
                }

	  }
		/**
		*This returns a dataobject containing the Application rows corresponding to a url.
     		*@param u, URL of the deployed application.
    		*@return DataObject, the dataobject for the application, or null if none.
		*/
     		public DataObject getApplication(URL u){

			try{

			      // Matches the URL string exactly, so the same location written differently finds
			      // no application.
			      DataObject returnSet = getObjects("Application","URL",u.toString());
			      if(returnSet == null )
			        return null;
			      else {
					Iterator it = returnSet.getRows("Application");
					// An empty result is reported as null, as is any query error.
					if(it.hasNext())
				   		return returnSet;
					else
				   		return null;
			      }
		      	}catch(Exception ex){

					logger.log(Level.SEVERE,ex.getMessage(),ex);
					return null;
				}
		}

		/**
		*This takes in a tablename, column and a value to search for and returns a DataObject.
		*@param tableName, Name of the table to search for.
		*@param columnName, Name of the column containing the search string is there.
		*@param criteria, search string.
		*@return DataObject, the dataObject resulting from the search criteria.
		*/
		public DataObject getObjects(String tableName, String columnName,String criteria){

			try{
				
				Table table = new Table(tableName);
				SelectQuery query =new SelectQueryImpl(table);

                              // Selects all columns of the table.
                              Column column = new Column(tableName, "*"); 
				Column queryColumn = new Column(tableName,columnName);

				// Equality match only, with the search value compared as given.
				Criteria queryCriteria = new Criteria(queryColumn, criteria, QueryConstants.EQUAL);

                              query.setCriteria(queryCriteria);
				query.addSelectColumn(column);
				return getObjects(query);

           		}catch(Exception ex){

	              		logger.log(Level.SEVERE,ex.getMessage(),ex);
		      		return null;
	        	}
		}

		/**
		*This returns a dataobject containing all the dependencies.
     		*@return DataObject, the dataobject for all dependencies.
     		*@exception Exception
		*/
     		public DataObject getAllDependencies() throws Exception{

		
			String tableName = "AppDependency";
			Table table = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(table);

                              Column column = new Column(tableName, "*"); 
				query.addSelectColumn(column);

			return getObjects(query);
		
		}

		/**
     		*This handles the uninstallation of a given application.
     		*@param appKey, This has the application row to be deleted.
  		*/
  		public void handleUninstallation(Row appKey){

			try{
                          beginTransaction();
			  // deleteObject swallows its own errors, so this commit runs even if the delete
			  // failed.
			  deleteObject(appKey);
			  commitTransaction();


                        }catch(Exception ex){

                                DeploymentObjectsHolder.addError(ex);
                                logger.severe( "Error during uninstallation.");
                                logger.log(Level.SEVERE,ex.getMessage(),ex);
                        }
  	}
		/**
		*This takes in the list of applications an app depends on and returns the DepWeight
		*resulting from the added weight for all the dependent applications.
		*@param dependentRows List of applications that are shown as depended in an AppRow.
		*@return the DepWeight resulting from the added weights of these applications plus their count.
		*/

		public Integer getAddedWeights (List dependentRows)throws Exception{

			// An application with no dependencies weighs 0.
			if(dependentRows.size()==0)
				return new Integer(0); 


			List tableNames = new ArrayList();
			tableNames.add("Application");
			// The dependent rows serve as keys into the Application table.
			DataObject dataobj = DataAccess.get(tableNames,dependentRows);
			Iterator rows = dataobj.getRows("Application");
			int weight = 0;
			while(rows.hasNext()){
				Row app = (Row)rows.next();
                        	// Fails with a null pointer if a dependent application has no
                        	// DEPWEIGHT set.
                        	Integer weightValue =(Integer) app.get("DEPWEIGHT");
				weight =weight+ weightValue.intValue();
			}
			
			// Each direct dependency adds one on top of its own weight; dependencies weighing 2
			// and 0 give 2 + 0 + 2 = 4.
			weight = weight + dependentRows.size();
			
			return new Integer(weight);
		}	


	/**
	 * Always returns null.
	 */
	private  Criteria getPKCriteria(Row instance)
        {
		return null ;
	}
	

}
