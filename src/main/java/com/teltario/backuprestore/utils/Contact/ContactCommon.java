/*
 * Reads contacts from the Android contacts provider into ContactModel objects, and supplies the
 * value-based hash and equality rules used to compare them. Each static xxxHashCode and xxxEquals
 * pair covers one contact data kind. The equality helpers compare their text fields through
 * stringIsSame, so null and empty strings match and letter case is ignored. contact4BackupEquals
 * compares whole contacts and matches their lists regardless of order through each element's
 * equals. An instance holds a Context and either reads one raw contact with getContactWithRawId,
 * or reads many with getContactWithSql, which merges sorted contact, raw contact, data and group
 * query results and files each contact under its account.
 */
package com.teltario.backuprestore.utils.Contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Static members need no instance and take any Context they need as an argument; the instance
 * methods query through the Context given to the constructor.
 */
public class ContactCommon {
	private static final String TAG = "ContactCommon";
	/**
	 * Account type that marks SIM-card raw contacts; for it both readers keep only name and phone
	 * rows. getContactWithRawId matches it with equalsIgnoreCase and getContactWithSql with
	 * stringIsSame, so neither cares about letter case.
	 */
	private static final String ACCOUNT_TYPE_SIMCARD = "asus.local.simcard";
	/**
	 * Context whose content resolver serves every query made by the instance methods; it is set
	 * once by the constructor and never replaced.
	 */
	private Context mContext;
	/**
	 * Folds the six name parts into one int: the running value is multiplied by 3, 5, 7, 11, 13
	 * and 17 in turn, and each non-null field's String hash is added after its multiplier.
	 * Phonetic and style fields are left out. With every field null the result is 3 x 5 x 7 x 11 x
	 * 13 x 17 = 255255; with only DISPLAY_NAME set to "A" (hash 65) it is 68 x 5 x 7 x 11 x 13 x
	 * 17 = 5785780.
	 */
	static public int nameHashCode(ContactModel.NameInfo self) {
	    int result = 1;	
	    final int prime = 3;
	    
		// result is 3 at this point, so assigning DISPLAY_NAME.hashCode() + prime on the next line
		// gives the same value as adding the hash to result, the way the later fields are folded
		// in. The other hash helpers open the same way.
		result = prime * result;
		if(self.DISPLAY_NAME != null)
	        result = self.DISPLAY_NAME.hashCode() + prime;
		
		result = 5 * result;
		if(self.PREFIX != null)
			result = result + self.PREFIX.hashCode();
		
		result = 7 * result;
		if(self.FAMILY_NAME != null)
			result = result + self.FAMILY_NAME.hashCode();

        result = 11 * result;
        if(self.MIDDLE_NAME != null)
            result = result + self.MIDDLE_NAME.hashCode();
        
        result = 13 * result;
        if(self.GIVEN_NAME != null)
            result = result + self.GIVEN_NAME.hashCode();
        
        result = 17 * result;
        if(self.SUFFIX != null)
            result = result + self.SUFFIX.hashCode();
        
        return result;
	}
	
	/**
	 * Compares all six name parts with stringIsSame. Every comparison runs, and any single
	 * mismatch leaves the result false; phonetic and style fields take no part. The argument must
	 * be a NameInfo or null, because there is no type check and any other type throws
	 * ClassCastException at the cast. Example: GIVEN_NAME "Anna" against "ANNA", with all other
	 * parts null, compares equal.
	 */
	static public boolean nameEquals(ContactModel.NameInfo self, Object object) {
	    boolean bRet = true;
        
	    // A same-reference argument is accepted at once, so the field comparisons are reached only
	    // for a distinct object.
	    if (self == object)
	        bRet = true;
	    else if (object == null)
	        bRet = false;
	    else {
	        ContactModel.NameInfo other = (ContactModel.NameInfo) object;

	        if(stringIsSame(self.DISPLAY_NAME, other.DISPLAY_NAME) == false) {
	            bRet = false;
	        }
	        if(stringIsSame(self.PREFIX, other.PREFIX) == false) {
	            bRet = false;
	        }
	        if(stringIsSame(self.FAMILY_NAME, other.FAMILY_NAME) == false) {
	            bRet = false;
	        }
	        if(stringIsSame(self.MIDDLE_NAME, other.MIDDLE_NAME) == false) {
	            bRet = false;
	        }
	        if(stringIsSame(self.GIVEN_NAME, other.GIVEN_NAME) == false) {
	            bRet = false;
	        }
	        if(stringIsSame(self.SUFFIX, other.SUFFIX) == false) {
	            bRet = false;
	        }
	    }
   
        return bRet;
	}
	
    /**
     * Hashes number, type and label with multipliers 3, 5 and 7; all null gives 105. The number is
     * hashed exactly as stored, punctuation included, and NORMALIZED_NUMBER is not used.
     */
    static public int phoneHashCode(ContactModel.PhoneInfo self) {
        int result = 1;
        final int prime = 3;

        result = prime * result;
        if (self.PHONE_NUMBER != null)
            result = self.PHONE_NUMBER.hashCode() + prime;

        result = 5 * result;
        if (self.PHONE_TYPE != null)
            result = result + self.PHONE_TYPE.hashCode();

        result = 7 * result;
        if (self.CUSTOMER_TYPE != null)
            result = result + self.CUSTOMER_TYPE.hashCode();
        
        return result;
    }
    
	/**
	 * Unlike most helpers here, the identity and null checks do not return early, and the
	 * instanceof test decides first. A null argument fails instanceof too, so null and any
	 * non-PhoneInfo both end false, and a same-reference argument still runs through the field
	 * checks and matches itself. For a PhoneInfo, number, type and label are compared in that
	 * order, and the first mismatch stops the chain. NORMALIZED_NUMBER is not compared.
	 */
	static public boolean phoneEquals(ContactModel.PhoneInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        if (!(object instanceof ContactModel.PhoneInfo)) {
            bRet = false;
        } else {
            ContactModel.PhoneInfo other = (ContactModel.PhoneInfo) object;
            // Compare numbers without spaces, brackets, plus and minus signs
            String selfPhoneNumber = self.PHONE_NUMBER;
            if (self.PHONE_NUMBER != null) {
                // Stripping removes whitespace, parentheses, plus and minus signs only. Example:
                // "+1 (23) 45-67" becomes "1234567" and so equals a stored "1234567", while dots
                // and letters are kept.
                selfPhoneNumber = self.PHONE_NUMBER.replaceAll("[\\s()+-]", "");
            }
            String otherPhoneNumber = other.PHONE_NUMBER;
            if (other.PHONE_NUMBER != null) {
                otherPhoneNumber = other.PHONE_NUMBER.replaceAll("[\\s()+-]", "");
            }
            // The stripped numbers still go through stringIsSame, so a number made only of
            // stripped characters, such as "( )", becomes empty and matches a null number.
            if (stringIsSame(selfPhoneNumber, otherPhoneNumber) == false) {
                bRet = false;
            } else if (stringIsSame(self.PHONE_TYPE, other.PHONE_TYPE) == false) {
                bRet = false;
            } else if (stringIsSame(self.CUSTOMER_TYPE, other.CUSTOMER_TYPE) == false) {
                bRet = false;
            }
        }
        return bRet;
	}
    
    /**
     * Hashes address, type, label and display name with multipliers 3, 5, 7 and 11; all null gives
     * 1155.
     */
    static public int emailHashCode(ContactModel.EmailInfo self) {
        int result = 1;
        final int prime = 3;

        result = prime * result;
        if (self.EMAIL_ADDRESS != null)
            result = self.EMAIL_ADDRESS.hashCode() + prime;

        result = 5 * result;
        if (self.EMAIL_TYPE != null)
            result = result + self.EMAIL_TYPE.hashCode();

        result = 7 * result;
        if (self.CUSTOMER_TYPE != null)
            result = result + self.CUSTOMER_TYPE.hashCode();
        
        result = 11 * result;
        if (self.DISPLAY_NAME != null)
            result = result + self.DISPLAY_NAME.hashCode();
        
        return result;
    }
    
	/**
	 * Compares address, type, label and display name in that order and stops at the first
	 * mismatch. A non-null argument of another type throws ClassCastException at the cast, as
	 * there is no instanceof check.
	 */
	static public boolean emailEquals(ContactModel.EmailInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        else if (object == null)
            bRet = false;
        else {
            ContactModel.EmailInfo other = (ContactModel.EmailInfo) object;

            if(stringIsSame(self.EMAIL_ADDRESS, other.EMAIL_ADDRESS) == false) {
                bRet = false;
            } else if(stringIsSame(self.EMAIL_TYPE, other.EMAIL_TYPE) == false) {
                bRet = false;
            } else if(stringIsSame(self.CUSTOMER_TYPE, other.CUSTOMER_TYPE) == false) {
                bRet = false;
            } else if(stringIsSame(self.DISPLAY_NAME, other.DISPLAY_NAME) == false) {
                bRet = false;
            }
        }
        
        return bRet;
	}
	
    /**
     * Folds ten address fields, using the primes 3 to 31 in turn as multipliers. The running
     * product overflows int and wraps. With every field null: 3 x 5 x ... x 23 = 111546435, times
     * 29 is 3234846615, which wraps to -1060120681, and times 31 wraps to 1495997257, the all-null
     * result.
     */
    static public int postalHashCode(ContactModel.PostalInfo self) {
        int result = 1;
        final int prime = 3;
        
        result = prime * result;
        if(self.FORMATTED_ADDRESSED != null)
            result = self.FORMATTED_ADDRESSED.hashCode() + prime;
        
        result = 5 * result;
        if(self.POSTAL_TYPE != null)
            result = result + self.POSTAL_TYPE.hashCode();
        
        result = 7 * result;
        if(self.CUSTOMER_TYPE != null)
            result = result + self.CUSTOMER_TYPE.hashCode();
        
        result = 11 * result;
        if(self.STREET != null)
            result = result + self.STREET.hashCode();
        
        result = 13 * result;
        if(self.POBOX != null)
            result = result + self.POBOX.hashCode();
        
        result = 17 * result;
        if(self.NEIGHBORHOOD != null)
            result = result + self.NEIGHBORHOOD.hashCode();
        
        result = 19 * result;
        if(self.CITY != null)
            result = result + self.CITY.hashCode();
        
        result = 23 * result;
        if(self.REGION != null)
            result = result + self.REGION.hashCode();
        
        result = 29 * result;
        if(self.POSTCODE != null)
            result = result + self.POSTCODE.hashCode();
        
        result = 31 * result;
        if(self.COUNTRY != null)
            result = result + self.COUNTRY.hashCode();
        
        return result;
    }
    
	/**
	 * Checks the ten fields in the same order as postalHashCode and stops at the first mismatch.
	 * FORMATTED_ADDRESSED must match as well as every structured part, so two addresses with the
	 * same parts but a different formatted line are unequal.
	 */
	static public boolean postalEquals(ContactModel.PostalInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        else if (object == null)
            bRet = false;
        else {
            ContactModel.PostalInfo other = (ContactModel.PostalInfo) object;
            
            if(stringIsSame(self.FORMATTED_ADDRESSED, other.FORMATTED_ADDRESSED) == false) {
                bRet = false;
            } else if( stringIsSame(self.POSTAL_TYPE, other.POSTAL_TYPE) == false ) {
                bRet = false;
            } else if( stringIsSame(self.CUSTOMER_TYPE, other.CUSTOMER_TYPE) == false ) {
                bRet = false;
            } else if( stringIsSame(self.STREET, other.STREET) == false) {
                bRet = false;
            } else if( stringIsSame(self.POBOX, other.POBOX) == false ) {
                bRet = false;
            } else if( stringIsSame(self.NEIGHBORHOOD, other.NEIGHBORHOOD) == false ) {
                bRet = false;
            } else if( stringIsSame(self.CITY, other.CITY) == false ) {
                bRet = false;
            } else if( stringIsSame(self.REGION, other.REGION) == false ) {
                bRet = false;
            } else if( stringIsSame(self.POSTCODE, other.POSTCODE) == false ) {
                bRet = false;
            } else if( stringIsSame(self.COUNTRY, other.COUNTRY) == false ) {
                bRet = false;
            }
        }
        
        return bRet;
	}
	
    /**
     * A set PROTOCOL adds 6 beyond its hash and prime, giving hashCode() + 9 here. TYPE is neither
     * hashed nor compared, although both readers fill it. All null gives 105.
     */
    static public int imHashCode(ContactModel.ImInfo self) {
        int result = 1;
        final int prime = 3;
        
        result = prime * result;
        if(self.PROTOCOL != null)
            result = self.PROTOCOL.hashCode() + 6 + prime;
        
        result = 5 * result;
        if(self.PROTOCOL_TYPE != null)
            result = result + self.PROTOCOL_TYPE.hashCode();
        
        result = 7 * result;
        if(self.CUSTOM_PROTOCOL != null)
            result = result + self.CUSTOM_PROTOCOL.hashCode();
        
        return result;
    }
    
	/**
	 * Compares PROTOCOL, PROTOCOL_TYPE and CUSTOM_PROTOCOL in turn. TYPE takes no part, so the
	 * same value filed under two different types compares equal.
	 */
	static public boolean imEquals(ContactModel.ImInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        else if (object == null)
            bRet = false;
        else {
            ContactModel.ImInfo other = (ContactModel.ImInfo) object;
            
            if(stringIsSame(self.PROTOCOL, other.PROTOCOL) == false) {
                bRet = false;
            } else if( stringIsSame(self.PROTOCOL_TYPE, other.PROTOCOL_TYPE) == false ) {
                bRet = false;
            } else if( stringIsSame(self.CUSTOM_PROTOCOL, other.CUSTOM_PROTOCOL) == false ) {
                bRet = false;
            }
        }
        
        return bRet;
	}
	
    /**
     * The multipliers run 3, 5 and 7, then jump to 31 for ORG_TYPE; all null gives 3 x 5 x 7 x 31
     * = 3255. COMPANY adds 6 beyond its hash, as in the IM hash. Job description, symbol, phonetic
     * name, office location and phonetic style are not hashed.
     */
    static public int organizeHashCode(ContactModel.OrganizationInfo self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.COMPANY != null)
            result = self.COMPANY.hashCode() + 6 + prime;
        
        result = 5 * result;
        if(self.TITLE != null)
            result = result + self.TITLE.hashCode();
         
        result = 7 * result;
        if(self.DEPARTMENT != null)
            result = result + self.DEPARTMENT.hashCode();
        
        result = 31 * result;
        if(self.ORG_TYPE != null)
            result = result + self.ORG_TYPE.hashCode();
       
        return result;
    }
    
	/**
	 * Compares company, title, department and type only, in that order; the other organization
	 * fields the readers fill do not affect equality.
	 */
	static public boolean organizeEquals(ContactModel.OrganizationInfo self, Object object) {
        boolean bRet = true;       
        
        if (self == object)
            bRet = true;
        else if (object == null)
            bRet = false;
        else {
            ContactModel.OrganizationInfo other = (ContactModel.OrganizationInfo) object;
            
            if(stringIsSame(self.COMPANY, other.COMPANY) == false) {
                bRet = false;
            } else if(stringIsSame(self.TITLE, other.TITLE) == false) {
                bRet = false;
            } else if(stringIsSame(self.DEPARTMENT, other.DEPARTMENT) == false) {
                bRet = false;
            } else if(stringIsSame(self.ORG_TYPE, other.ORG_TYPE) == false) {
                bRet = false;
            }
        }
        
        return bRet;
	}
	
    /**
     * One field: 3 when NOTE is null, otherwise NOTE.hashCode() + 3. An empty note has String hash
     * 0 and so also gives 3.
     */
    static public int noteHashCode(ContactModel.NoteInfo self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.NOTE != null)
            result = self.NOTE.hashCode() + prime;
        
        return result;
    }
    
	/**
	 * Unlike the other helpers, a null argument can compare equal: a note whose text is null or
	 * empty matches a missing one. Example: NOTE "" against null gives true, and NOTE "hi" against
	 * null gives false. A non-null argument is cast without a type check and compared with
	 * stringIsSame.
	 */
	static public boolean noteEquals(ContactModel.NoteInfo self, Object object) {
        boolean bRet = true;

        // The identity match does not return here; a same-reference argument still goes through
        // the comparison below, which finds it equal.
        if (self == object)
            bRet = true;
        if (object == null) {
            if (self.NOTE == null || (self.NOTE != null && self.NOTE.length() <= 0)) {
                // note null, should be the same
            } else {
                bRet = false;
            }
        } else {
            ContactModel.NoteInfo other = (ContactModel.NoteInfo) object;

            if (stringIsSame(self.NOTE, other.NOTE) == false) {
                bRet = false;
            }
        }
        
        return bRet;
	}
	
    /**
     * Hashes title, notes and system id with multipliers 3, 5 and 7, giving 105 when all are null;
     * GROUP_ID is left out, as it is in groupEquals.
     */
    static public int groupHashCode(ContactModel.GroupInfo self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.TITLE != null)
            result = self.TITLE.hashCode() + prime;
        
        result = 5 * result;
        if(self.NOTES != null)
            result = result + self.NOTES.hashCode();
        
        result = 7 * result;
        if(self.SYSTEM_ID != null)
            result = result + self.SYSTEM_ID.hashCode();
        
        return result;
    }
    
	/**
	 * GROUP_ID is not compared, so a group matches by title, notes and system id whatever row id
	 * it has in the provider. A null argument gives false, and any other non-GroupInfo throws
	 * ClassCastException at the cast.
	 */
	static public boolean groupEquals(ContactModel.GroupInfo self, Object object) {
        boolean bRet = true;

        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.GroupInfo other = (ContactModel.GroupInfo) object;

            if (stringIsSame(self.TITLE, other.TITLE) == false) {
                bRet = false;
            } else if (stringIsSame(self.NOTES, other.NOTES) == false) {
                bRet = false;
            } else if (stringIsSame(self.SYSTEM_ID, other.SYSTEM_ID) == false) {
                bRet = false;
            }
        }
        
        return bRet;
	}
    
    /**
     * NAME contributes its hash plus 6 plus 3, then the whole is multiplied by 5 before TYPE's
     * hash is added; all null gives 15.
     */
    static public int nickNameHashCode(ContactModel.NicknameInfo self) {
        int result = 1;
        final int prime = 3;
        
        result = prime * result;
        if(self.NAME != null)
            result = self.NAME.hashCode() + 6 + prime;
        
        result = 5 * result;
        if(self.TYPE != null)
            result = result + self.TYPE.hashCode();
        
        return result;
    }
    
    /**
     * Compares name, then type. A null argument gives false even when this nickname's NAME is
     * null; contact4BackupEquals allows a null NAME to match a missing nickname only when its own
     * nickname is the missing one.
     */
    static public boolean nickNameEquals(ContactModel.NicknameInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.NicknameInfo other = (ContactModel.NicknameInfo) object;

            if (stringIsSame(self.NAME, other.NAME) == false) {
                bRet = false;
            } else if (stringIsSame(self.TYPE, other.TYPE) == false) {
                bRet = false;
            }
        }
        
        return bRet;        
    }
    
    /**
     * Same shape as nickNameHashCode: the SIP_ADDRESS hash plus 9, times 5, plus the TYPE hash;
     * all null gives 15.
     */
    static public int sipAddrHashCode(ContactModel.SipAddressInfo self) {
        int result = 1;
        final int prime = 3;
        
        result = prime * result;
        if(self.SIP_ADDRESS != null)
            result = self.SIP_ADDRESS.hashCode() + 6 + prime;
        
        result = 5 * result;
        if(self.TYPE != null)
            result = result + self.TYPE.hashCode();
        
        return result;
    }
    
    /**
     * Compares address, then type. A null argument gives false, and a non-null argument of another
     * type throws ClassCastException at the cast.
     */
    static public boolean sipAddrEquals(ContactModel.SipAddressInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.SipAddressInfo other = (ContactModel.SipAddressInfo) object;

            if (stringIsSame(self.SIP_ADDRESS, other.SIP_ADDRESS) == false) {
                bRet = false;
            } else if (stringIsSame(self.TYPE, other.TYPE) == false) {
                bRet = false;
            }
        }
        
        return bRet;        
    }
    
    /**
     * The IDENTITY hash plus 3, times 5, plus the NAMESPACE hash; all null gives 15.
     */
    static public int identityHashCode(ContactModel.IdentityInfo self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.IDENTITY != null)
            result = self.IDENTITY.hashCode() + prime;
        
        result = 5 * result;
        if(self.NAMESPACE != null)
            result = result + self.NAMESPACE.hashCode();
        
        return result;
    }
    
    /**
     * Compares identity, then namespace, with the same null and cast behaviour as the other
     * two-field helpers.
     */
    static public boolean identityEquals(ContactModel.IdentityInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.IdentityInfo other = (ContactModel.IdentityInfo) object;

            if (stringIsSame(self.IDENTITY, other.IDENTITY) == false) {
                bRet = false;
            } else if (stringIsSame(self.NAMESPACE, other.NAMESPACE) == false) {
                bRet = false;
            } 
        }
        
        return bRet;

    }
    
    /**
     * Hashes the DATA8 and DATA9 values the readers copy into ContactMisc: the DATA8 hash plus 3,
     * times 5, plus the DATA9 hash; all null gives 15.
     */
    static public int contactMiscHashCode(ContactModel.ContactMisc self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.DATA8 != null)
            result = self.DATA8.hashCode() + prime;
        
        result = 5 * result;
        if(self.DATA9 != null)
            result = result + self.DATA9.hashCode();
        
        return result;
    }
     
    /**
     * Matches only when both DATA8 and DATA9 agree under stringIsSame, so a null value and an
     * empty value count as the same.
     */
    static public boolean contactMiscEquals(ContactModel.ContactMisc self, Object object) {
        boolean bRet = true;

        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.ContactMisc other = (ContactModel.ContactMisc) object;

            if (stringIsSame(self.DATA8, other.DATA8) == false) {
                bRet = false;
            } else if (stringIsSame(self.DATA9, other.DATA9) == false) {
                bRet = false;
            }
        }
        
        return bRet;
    }
    
    /**
     * The URL hash plus 3, times 5, plus the TYPE hash; all null gives 15.
     */
    static public int websiteHashCode(ContactModel.WebsiteInfo self) {
        int result = 1;
        final int prime = 3;
        
        result = prime * result;
        if(self.URL != null)
            result = self.URL.hashCode() + prime;
        
        result = 5 * result;
        if(self.TYPE != null)
            result = result + self.TYPE.hashCode();
        
        return result;
    }
    
    /**
     * Compares URL, then type. URLs that differ only in letter case compare equal, because
     * stringIsSame ignores case.
     */
    static public boolean websiteEquals(ContactModel.WebsiteInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.WebsiteInfo other = (ContactModel.WebsiteInfo) object;

            if (stringIsSame(self.URL, other.URL) == false) {
                bRet = false;
            } else if (stringIsSame(self.TYPE, other.TYPE) == false) {
                bRet = false;
            }
        }
        
        return bRet;
    }
    
    /**
     * START_DATE is hashed as its stored text, so the same day written in two formats hashes
     * differently. The multipliers are 3, 5 and 7; all null gives 105.
     */
    static public int eventHashCode(ContactModel.EventInfo self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.START_DATE != null)
            result = self.START_DATE.hashCode() + prime;
        
        result = 5 * result;
        if(self.TYPE != null)
            result = result + self.TYPE.hashCode();
        
        result = 7 * result;
        if(self.CUSTOMER_TYPE != null)
            result = result + self.CUSTOMER_TYPE.hashCode();
        
        return result;
    }
    
    /**
     * Compares date, type and label in turn. Dates are compared as text, ignoring case, with no
     * date parsing.
     */
    static public boolean eventEquals(ContactModel.EventInfo self, Object object) {
        boolean bRet = true;

        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.EventInfo other = (ContactModel.EventInfo) object;

            if (stringIsSame(self.START_DATE, other.START_DATE) == false) {
                bRet = false;
            } else if (stringIsSame(self.TYPE, other.TYPE) == false) {
                bRet = false;
            } else if (stringIsSame(self.CUSTOMER_TYPE, other.CUSTOMER_TYPE) == false) {
                bRet = false;
            }
        }
        
        return bRet;
    }
    
    /**
     * Hashes name, type and label with multipliers 3, 5 and 7; all null gives 105.
     */
    static public int relationHashCode(ContactModel.RelationInfo self) {
        int result = 1;
        final int prime = 3;
        
        result = prime * result;
        if(self.NAME != null)
            result = self.NAME.hashCode() + prime;
        
        result = 5 * result;
        if(self.TYPE != null)
            result = result + self.TYPE.hashCode();
        
        result = 7 * result;
        if(self.CUSTOMER_TYPE != null)
            result = result + self.CUSTOMER_TYPE.hashCode();

        return result;
    }
    
    /**
     * Compares the same three fields in the same order as relationHashCode; the first mismatch
     * ends the chain.
     */
    static public boolean relationEquals(ContactModel.RelationInfo self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.RelationInfo other = (ContactModel.RelationInfo) object;

            if (stringIsSame(self.NAME, other.NAME) == false) {
                bRet = false;
            } else if (stringIsSame(self.TYPE, other.TYPE) == false) {
                bRet = false;
            } else if (stringIsSame(self.CUSTOMER_TYPE, other.CUSTOMER_TYPE) == false) {
                bRet = false;
            }
        }
        
        return bRet;

    }
    
    /**
     * Hashes the DATA6, DATA7 and DATA8 values copied from the data row with multipliers 3, 5 and
     * 7; all null gives 105.
     */
    static public int easBusinessHashCode(ContactModel.EasBusinessInfo self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.DATA6 != null)
            result = self.DATA6.hashCode() + prime;
        
        result = 5 * result;
        if(self.DATA7 != null)
            result = result + self.DATA7.hashCode();
        
        result = 7 * result;
        if(self.DATA8 != null)
            result = result + self.DATA8.hashCode();

        return result;
    }
     
    /**
     * All three DATA fields must agree under stringIsSame. A null argument gives false, and any
     * other type throws ClassCastException at the cast.
     */
    static public boolean easBusinessEquals(ContactModel.EasBusinessInfo self, Object object) {
        boolean bRet = true;

        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.EasBusinessInfo other = (ContactModel.EasBusinessInfo) object;

            if (stringIsSame(self.DATA6, other.DATA6) == false) {
                bRet = false;
            } else if (stringIsSame(self.DATA7, other.DATA7) == false) {
                bRet = false;
            } else if (stringIsSame(self.DATA8, other.DATA8) == false) {
                bRet = false;
            }
        }
        
        return bRet;
    }
    
    /**
     * One field: 3 when DATA2 is null, otherwise DATA2.hashCode() + 3.
     */
    static public int easChildernHashCode(ContactModel.EasChildrenInfo self) {
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.DATA2 != null)
            result = self.DATA2.hashCode() + prime;
        
        return result;
    }
    
    /**
     * Equal when DATA2 matches under stringIsSame, so null and empty count as the same value.
     */
    static public boolean easChildernEquals(ContactModel.EasChildrenInfo self, Object object) {
        boolean bRet = true;

        if (self == object)
            bRet = true;
        if (object == null)
            bRet = false;
        else {
            ContactModel.EasChildrenInfo other = (ContactModel.EasChildrenInfo) object;

            if (stringIsSame(self.DATA2, other.DATA2) == false) {
                bRet = false;
            }
        }
        
        return bRet;        
    }
	
	/**
	 * Hashes name, type and data set with multipliers 3, 5 and 7; all null gives 105. Example:
	 * name "a" (hash 97) with type and data set null gives (97 + 3) x 5 x 7 = 3500.
	 */
	static public int contactAccountHashCode(ContactModel.ContactAccount self) {
        
        int result = 1;
        final int prime = 3;
		
		result = prime * result;
		if(self.ACCOUNT_NAME != null)
			result = self.ACCOUNT_NAME.hashCode() + prime;
		
		result = 5 * result;
		if(self.ACCOUNT_TYPE != null)
			result = result + self.ACCOUNT_TYPE.hashCode();
		
		result = 7 * result;
		if(self.ACCOUNT_DATA_SET != null)
			result = result + self.ACCOUNT_DATA_SET.hashCode(); 
				
        return result;
	}
	
	/**
	 * Unlike most helpers here, it checks the type with instanceof, so a foreign object yields
	 * false rather than an exception. Name, type and data set are compared in that order. Because
	 * stringIsSame ignores case, two accounts whose names differ only in case are equal.
	 */
	static public boolean contactAccountEquals(ContactModel.ContactAccount self, Object object) {
	     boolean bRet = true;
        
	     if (self == object)
	        bRet = true;
	     else if (object == null)
	        bRet = false;
	     else if (!(object instanceof ContactModel.ContactAccount))
	            bRet = false;
	     else {
	         ContactModel.ContactAccount other = (ContactModel.ContactAccount) object;
	     
	         if(stringIsSame(self.ACCOUNT_NAME, other.ACCOUNT_NAME) == false) {
	             bRet = false;
	         } else if(stringIsSame(self.ACCOUNT_TYPE, other.ACCOUNT_TYPE) == false) {	    	 
	             bRet = false;
	         } else if(stringIsSame(self.ACCOUNT_DATA_SET, other.ACCOUNT_DATA_SET) == false) {
	             bRet = false;
	         } 
	     }
	    	
	    return bRet;

	}
      
    /**
     * Hashes ACCOUNT, NAME and NICKNAME through their own hashCode, and the IMS list by its size,
     * since IMS are compared without regard to order or case. All four null gives 1155.
     */
    static public int contact4BackupHashCode(ContactModel.Contact4Backup self) {
        
        // Phones, organizations, emails, postals and groups do not feed the hash, so contacts that
        // differ only there share a hash and are told apart by contact4BackupEquals.
        int result = 1;
        final int prime = 3;
       
        result = prime * result;
        if(self.ACCOUNT != null)
            result = self.ACCOUNT.hashCode() + prime;
        
        result = 5 * result;
        if(self.NAME != null)
            result = result + self.NAME.hashCode();
        
        result = 7 * result;
        if(self.IMS != null)
            result = result + self.IMS.size();

        result = 11 * result;
        if(self.NICKNAME != null)
            result = result + self.NICKNAME.hashCode();
        
        return result;
    }
    
    /**
     * Compares account and name through their own equals, then six lists, then the nickname, and
     * returns false at the first difference. Each list must have the same size as the other's, and
     * every entry of this contact must be found in the other through the element's equals, in any
     * order. Websites, events, relations, note, photo, SIP address, identity, misc, the EAS
     * fields, STARRED and the contact ids are not consulted.
     */
    static public boolean contact4BackupEquals(ContactModel.Contact4Backup self, Object object) {
        boolean bRet = true;
        
        if (self == object)
            bRet = true;
        else if (object == null)
            bRet = false;
        else if (!(object instanceof ContactModel.Contact4Backup))
            bRet = false;
        else {
            ContactModel.Contact4Backup other = (ContactModel.Contact4Backup) object;
            
            // Two null accounts are equal; a non-null account decides through
            // ContactAccount.equals. The name check below follows the same pattern.
            if (self.ACCOUNT == null) {
                if (other.ACCOUNT != null)
                    return false;
            } else if (self.ACCOUNT.equals(other.ACCOUNT) == false) 
                return false;
            
            if (self.NAME == null) {
                if (other.NAME != null)
                    return false;
            } else if (self.NAME.equals(other.NAME) == false) 
                return false;

            // Each list must hold the same number of entries and every entry must be found in the other list
            if (self.PHONES != null) {
                // A null list differs from any non-null one, even an empty one. The readers create
                // a list on the first row of its kind, so a missing kind stays null. GROUPS is the
                // exception: it is created before the group lookup and can stay empty.
                if (other.PHONES == null) 
                    return false;
                else {
                    if(self.PHONES.size() != other.PHONES.size())
                        return false;
                    else {
                        // Entries are looked up, not paired one to one: [a, a] against [a, b]
                        // passes, since both sizes are 2 and a is found in the other list both
                        // times.
                        int compare_phones_num = 0;
                        for(int i=0; i<self.PHONES.size(); i++) {
                            boolean bPhonesFound = false;
                            for(int j=0; j<other.PHONES.size(); j++) {
                                // Each entry scans the other list from its start, so the work
                                // grows with the product of the two sizes.
                                if(self.PHONES.get(i).equals(other.PHONES.get(j))) {
                                    bPhonesFound = true;
                                    break;
                                }
                            }
                            if(bPhonesFound) {
                                compare_phones_num++;
                            } else {
                                return false;
                            }
                        }
                        if(compare_phones_num != self.PHONES.size())
                            return false;
                    }
                }
            } else if(other.PHONES != null)
                return false;
            
            // Organizations follow the same rule as phones: equal sizes, and every entry found
            // somewhere in the other list.
            if (self.ORGANIZATIONS != null) {
                if(other.ORGANIZATIONS == null)
                    return false;
                else {
                    if(self.ORGANIZATIONS.size() != other.ORGANIZATIONS.size())
                        return false;
                    else {
                        int compare_orgs_num = 0;
                        for(int i=0; i<self.ORGANIZATIONS.size(); i++) {
                            boolean bOrgsFound = false;
                            for(int j=0; j<other.ORGANIZATIONS.size(); j++) {
                                if(self.ORGANIZATIONS.get(i).equals(other.ORGANIZATIONS.get(j))) {
                                    bOrgsFound = true;
                                    break;
                                }
                            }
                            if(bOrgsFound) {
                                compare_orgs_num++;
                            } else {
                                return false;
                            }
                        }
                        if(compare_orgs_num != self.ORGANIZATIONS.size())
                            return false;
                    }
                }
            } else if(other.ORGANIZATIONS != null) {
                return false;
            }   

            if (self.EMAILS != null) {
                if (other.EMAILS == null) 
                    return false;
                else {
                    if(self.EMAILS.size() != other.EMAILS.size())
                        return false;
                    else {
                        int compare_emails_num = 0;
                        for(int i=0; i<self.EMAILS.size(); i++) {
                            boolean bEmailsFound = false;
                            for(int j=0; j<other.EMAILS.size(); j++) {
                                if(self.EMAILS.get(i).equals(other.EMAILS.get(j))) {
                                    bEmailsFound = true;
                                    break;
                                }
                            }
                            if(bEmailsFound) {
                                compare_emails_num++;
                            } else {
                                return false;
                            }
                        }
                        if(compare_emails_num != self.EMAILS.size())
                            return false;
                    }
                }
            } else if(other.EMAILS != null)
                return false;

            if (self.IMS != null) {
                if (other.IMS == null) 
                    return false;
                else {
                    if(self.IMS.size() != other.IMS.size())
                        return false;
                    else {
                        int compare_ims_num = 0;
                        for(int i=0; i<self.IMS.size(); i++) {
                            boolean bIMsFound = false;
                            for(int j=0; j<other.IMS.size(); j++) {
                                if(self.IMS.get(i).equals(other.IMS.get(j))) {
                                    bIMsFound = true;
                                    break;
                                }
                            }
                            if(bIMsFound) {
                                compare_ims_num++;
                            } else {
                                return false;
                            }
                        }
                        if(compare_ims_num != self.IMS.size())
                            return false;
                    }
                }
            } else if(other.IMS != null)
                return false;

            if (self.STRUCTUREDPOSTALS != null) {
                if (other.STRUCTUREDPOSTALS == null) 
                    return false;
                else {
                    if(self.STRUCTUREDPOSTALS.size() != other.STRUCTUREDPOSTALS.size())
                        return false;
                    else {
                        int compare_spos_num = 0;
                        for(int i=0; i<self.STRUCTUREDPOSTALS.size(); i++) {
                            boolean bStructuredPostalsFound = false;
                            for(int j=0; j<other.STRUCTUREDPOSTALS.size(); j++) {
                                if(self.STRUCTUREDPOSTALS.get(i).equals(other.STRUCTUREDPOSTALS.get(j))) {
                                    bStructuredPostalsFound = true;
                                    break;
                                }
                            }
                            if(bStructuredPostalsFound) {
                                compare_spos_num++;
                            } else {
                                return false;
                            }
                        }
                        if(compare_spos_num != self.STRUCTUREDPOSTALS.size())
                            return false;
                    }
                }
            } else if(other.STRUCTUREDPOSTALS != null)
                return false;

            // Group entries built by getContactWithSql lack GROUP_ID, while those from
            // getContactWithRawId carry it.
            if (self.GROUPS != null) {
                if (other.GROUPS == null) 
                    return false;
                else {
                    if(self.GROUPS.size() != other.GROUPS.size())
                        return false;
                    else {
                        int compare_groups_num = 0;
                        for(int i=0; i<self.GROUPS.size(); i++) {
                            boolean bGroupsFound = false;
                            for(int j=0; j<other.GROUPS.size(); j++) {
                                if(self.GROUPS.get(i).equals(other.GROUPS.get(j))) {
                                    bGroupsFound = true;
                                    break;
                                }
                            }
                            if(bGroupsFound) {
                                compare_groups_num++;
                            } else {
                                return false;
                            }
                        }
                        if(compare_groups_num != self.GROUPS.size())
                            return false;
                    }
                }
            } else if(other.GROUPS != null)
                return false;

            // A missing nickname here matches another contact's nickname whose NAME is null, and
            // the method returns true at once; since this is the last check, that gives the same
            // result as falling through. A nickname with a NAME on the other side makes the
            // contacts differ.
            if (self.NICKNAME == null) {
                if (other.NICKNAME != null) {
                    if(other.NICKNAME.NAME == null)
                        return true;
                    return false;
                }
            } else if (self.NICKNAME.equals(other.NICKNAME) == false) 
                return false;
        }
        
        return bRet;
    }
    
    /**
     * Case-insensitive text equality in which null and empty count as the same value; every field
     * comparison in the equality helpers goes through it. Examples: (null, "") is true, ("abc",
     * "ABC") is true, (null, "a") is false, and ("a", "ab") fails at the length check before
     * compareToIgnoreCase runs.
     */
    static public boolean stringIsSame(String A, String B) {
        boolean res = false;
        if((A == null || A.isEmpty()) && (B == null || B.isEmpty())) {
            res = true;
        }
        else if(A == null || B == null) {
            res = false;
        } else {
            // Strings of different lengths fail here without a character walk; strings of equal
            // length are then compared character by character, ignoring case.
            if(A.length() != B.length()) {
                res = false;
            } else {
                if(A.compareToIgnoreCase(B) == 0) {
                    res = true;
                }
            }
        }
        return res;
    }
    
    /**
     * Returns the account the provider picks for a raw contact created without one, with empty
     * strings where the read-back found no row. It writes to the provider, inserting and then
     * deleting a raw contact. It returns null if applyBatch throws; if applyBatch gave no results,
     * the account is returned without its fields set here.
     */
    static public ContactModel.ContactAccount GetDefaultAccountNameAndType(Context ct) {
        ContactModel.ContactAccount defaultAccount = new ContactModel.ContactAccount();
        String accountType = "";
        String accountName = "";
        String accountDataSet = "";	  
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        // Insert a temporary raw contact without account so the provider assigns its default account
        final int rawContactInsertIndex = ops.size();
        // The raw contact is the first operation, so rawContactInsertIndex is 0. That is the index
        // the data row's back reference points to, which attaches the name row to the raw contact
        // created in the same batch.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                   .withValue(RawContacts.ACCOUNT_NAME, null)
                   .withValue(RawContacts.ACCOUNT_TYPE, null)
                   .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Example")
                .build());
        
        ContentProviderResult[] results;
        try {
        	// Both inserts run as one batch, and the results array follows the order of ops, so
        	// results[0] belongs to the raw contact.
        	results = ct.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch(Exception e) {
        	e.printStackTrace();
        	// Any exception, including a permission error, ends here with null; getContactNumber
        	// then fails on the null account inside its own try and returns a count of 0.
        	return null;
        } finally {
        	ops.clear();
        }
        
        if (results != null) {// Read back the account assigned to the temporary raw contact, then delete it
            Uri rawContactUri = results[0].uri;
            // The new raw contact's id is parsed from the end of its returned URI and used to
            // select exactly that row.
            long rawContactId = ContentUris.parseId( results[0].uri); 
        	
            Cursor c = ct.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME, RawContacts.DATA_SET},
                    RawContacts._ID + "=?", new String[] {String.valueOf(rawContactId)}, null);
            // moveToFirst returns false on an empty cursor, and then the three account strings
            // keep their empty initial values.
            if (c.moveToFirst() && !c.isAfterLast()) {
                accountType = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                accountName = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_NAME));
                accountDataSet = c.getString(c.getColumnIndex(RawContacts.DATA_SET));
            }
            // Deletion uses the URI from the batch result and happens before the cursor is closed,
            // whether or not a row was read.
            ct.getContentResolver().delete(rawContactUri,  null, null);
            c.close();
            
            defaultAccount.ACCOUNT_NAME = accountName;
            defaultAccount.ACCOUNT_TYPE = accountType;
            defaultAccount.ACCOUNT_DATA_SET = accountDataSet;
        }
        return defaultAccount;
    }

    /**
     * Only stores the Context; no query runs until a reader method is called.
     */
    public ContactCommon(Context ct) {
        mContext = ct;
    }
        
    /**
     * Builds one Contact4Backup for raw contact rid by walking its data rows once; the account and
     * starred value come from the caller, not from the query. SIM accounts keep only name and
     * phone rows, and other accounts dispatch on the parsed mimetype. Only NullPointerException is
     * caught; any other exception propagates after the cursor is closed.
     */
    public ContactModel.Contact4Backup getContactWithRawId(ContactModel.ContactAccount account, String rid, String starred) {
        ContactModel.Contact4Backup contact = null;
        Cursor data_cursor = null;
        try {
            // The projection holds DATA1 to DATA11 plus PHOTO_URI. The typed column names read
            // below, such as StructuredName.PREFIX or Phone.NUMBER, are aliases of these DATA
            // columns and so resolve within this projection.
            data_cursor = mContext.getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.MIMETYPE,
                            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
                            Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.PHOTO_URI },
                            Data.RAW_CONTACT_ID + " = ? ", new String[] { rid }, null);
            // account must not be null: its ACCOUNT_TYPE is read here, and the resulting
            // NullPointerException is caught below, so the method returns null.
            if (null != account.ACCOUNT_TYPE && account.ACCOUNT_TYPE.equalsIgnoreCase(ContactCommon.ACCOUNT_TYPE_SIMCARD)) {
                // SIM contacts only keep name and phone numbers
                contact = new ContactModel.Contact4Backup();
                contact.RAW_CONTACT_ID = rid;
                contact.ACCOUNT = account;
                contact.STARRED = starred;
                while (data_cursor.moveToNext()) {
                    String mimetype = data_cursor.getString(data_cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    // Mimetype strings are compared, ignoring case, against the ContactConstants
                    // values; a SIM contact's rows of any other kind are skipped.
                    if (mimetype.equalsIgnoreCase(ContactConstants.Mimetype.NAME.getMimetype())) {
                        contact.NAME = new ContactModel.NameInfo();
                        // SIM names keep only the display name, the middle name and the two style
                        // fields; when there are several name rows, the last one read replaces the
                        // earlier ones.
                        contact.NAME.DISPLAY_NAME = data_cursor.getString(data_cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                        contact.NAME.MIDDLE_NAME = data_cursor.getString(data_cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                        contact.NAME.FULL_NAME_STYLE = data_cursor.getString(data_cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FULL_NAME_STYLE));
                        contact.NAME.PHONETIC_NAME_STYLE = data_cursor.getString(data_cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME_STYLE));
                    } else if (mimetype.equalsIgnoreCase(ContactConstants.Mimetype.PHONE.getMimetype())) {
                        if (contact.PHONES == null) {
                            contact.PHONES = new ArrayList<ContactModel.PhoneInfo>();
                        }
                        ContactModel.PhoneInfo phoneInfo = new ContactModel.PhoneInfo();
                        phoneInfo.PHONE_NUMBER = data_cursor.getString(data_cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // SIM phone entries get no type or label, so under phoneEquals they match
                        // another phone only if that one's type and label are also null or empty.
                        phoneInfo.NORMALIZED_NUMBER = data_cursor.getString(data_cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        contact.PHONES.add(phoneInfo);
                    }
                }
            } else {
                contact = new ContactModel.Contact4Backup();
                contact.RAW_CONTACT_ID = rid;
                contact.ACCOUNT = account;
                contact.STARRED = starred;
                while (data_cursor.moveToNext()) {
                    String mimetype = data_cursor.getString(data_cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    // parse maps the row's mimetype to a ContactConstants.Mimetype constant for
                    // the switch. If it returns null, the switch throws NullPointerException,
                    // which the catch below logs before the contact built so far is returned.
                    ContactConstants.Mimetype mime = ContactConstants.Mimetype.parse(mimetype);
                    switch (mime) {
                        case NAME:
                            // Single-valued kinds (name, nickname, SIP address, identity, photo,
                            // note, misc and the EAS kinds) are recreated on every matching row,
                            // so the last row wins; list kinds append instead.
                            contact.NAME = new ContactModel.NameInfo();
                            // DATA1 of a structured-name row is the display name, the same column
                            // StructuredName.DISPLAY_NAME names in the SIM branch.
                            contact.NAME.DISPLAY_NAME = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA1));
                            contact.NAME.PREFIX = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                            contact.NAME.FAMILY_NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            contact.NAME.MIDDLE_NAME = data_cursor
                                    .getString(data_cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                            contact.NAME.GIVEN_NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            contact.NAME.SUFFIX = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                            contact.NAME.PHONETIC_GIVEN_NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                            contact.NAME.PHONETIC_MIDDLE_NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                            contact.NAME.PHONETIC_FAMILY_NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                            contact.NAME.FULL_NAME_STYLE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FULL_NAME_STYLE));
                            contact.NAME.PHONETIC_NAME_STYLE = data_cursor
                                    .getString(data_cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME_STYLE));
                            break;
                        case PHONE:
                            if (contact.PHONES == null) {
                                contact.PHONES = new ArrayList<ContactModel.PhoneInfo>();
                            }
                            ContactModel.PhoneInfo phoneInfo = new ContactModel.PhoneInfo();
                            phoneInfo.PHONE_NUMBER = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phoneInfo.PHONE_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            phoneInfo.CUSTOMER_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            phoneInfo.NORMALIZED_NUMBER = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                            contact.PHONES.add(phoneInfo);
                            break;
                        case ORGANIZATION:
                            if (contact.ORGANIZATIONS == null) {
                                contact.ORGANIZATIONS = new ArrayList<ContactModel.OrganizationInfo>();
                            }
                            ContactModel.OrganizationInfo organizationInfo = new ContactModel.OrganizationInfo();
                            // Organization fields are read here by column name, and
                            // getContactWithSql reads the same fields by DATA index, so the two
                            // mappings must change together.
                            organizationInfo.COMPANY = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            organizationInfo.ORG_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                            organizationInfo.TITLE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            organizationInfo.DEPARTMENT = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                            organizationInfo.JOB_DESCRIPTION = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                            organizationInfo.SYMBOL = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL));
                            organizationInfo.PHONETIC_NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
                            organizationInfo.OFFICE_LOCATION = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
                            organizationInfo.PHONETIC_NAME_STYLE = data_cursor
                                    .getString(data_cursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE));
                            contact.ORGANIZATIONS.add(organizationInfo);
                            break;
                        case EMAIL:
                            if (contact.EMAILS == null) {
                                contact.EMAILS = new ArrayList<ContactModel.EmailInfo>();
                            }
                            ContactModel.EmailInfo emailInfo = new ContactModel.EmailInfo();
                            emailInfo.EMAIL_ADDRESS = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                            emailInfo.EMAIL_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                            emailInfo.CUSTOMER_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                            emailInfo.DISPLAY_NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                            contact.EMAILS.add(emailInfo);
                            break;
                        case IM:
                            if (contact.IMS == null) {
                                contact.IMS = new ArrayList<ContactModel.ImInfo>();
                            }
                            ContactModel.ImInfo imInfo = new ContactModel.ImInfo();
                            // PROTOCOL receives Im.DATA and PROTOCOL_TYPE receives Im.PROTOCOL;
                            // getContactWithSql fills the same fields from data1 and data5.
                            imInfo.PROTOCOL = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                            imInfo.TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                            imInfo.PROTOCOL_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                            imInfo.CUSTOM_PROTOCOL = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                            contact.IMS.add(imInfo);
                            break;
                        case POSTAL:
                            if (contact.STRUCTUREDPOSTALS == null) {
                                contact.STRUCTUREDPOSTALS = new ArrayList<ContactModel.PostalInfo>();
                            }
                            ContactModel.PostalInfo postalInfo = new ContactModel.PostalInfo();
                            // FORMATTED_ADDRESSED comes from DATA1, and the structured parts
                            // follow in DATA4 to DATA10, the same indices getContactWithSql uses.
                            postalInfo.FORMATTED_ADDRESSED = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                            postalInfo.POSTAL_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                            postalInfo.CUSTOMER_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                            postalInfo.STREET = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            postalInfo.POBOX = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                            postalInfo.NEIGHBORHOOD = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                            postalInfo.CITY = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            postalInfo.REGION = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                            postalInfo.POSTCODE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            postalInfo.COUNTRY = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                            contact.STRUCTUREDPOSTALS.add(postalInfo);
                            break;
                        case NICKNAME:
                            contact.NICKNAME = new ContactModel.NicknameInfo();
                            contact.NICKNAME.NAME = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA1));
                            contact.NICKNAME.TYPE = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA2));
                            break;
                        case SIP_ADDRESS:
                            contact.SIPADDRESS = new ContactModel.SipAddressInfo();
                            contact.SIPADDRESS.SIP_ADDRESS = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA1));
                            contact.SIPADDRESS.TYPE = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA2));
                            break;
                        case IDENTITY:
                            contact.IDENTITY = new ContactModel.IdentityInfo();
                            contact.IDENTITY.IDENTITY = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA1));
                            contact.IDENTITY.NAMESPACE = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA2));
                            break;
                        case PHOTO:
                            contact.PHOTO = new ContactModel.AvatorInfo();
                            // Phone.PHOTO_URI names the same photo_uri column as Data.PHOTO_URI in
                            // the projection. The image bytes need a second query through
                            // getAvatorByte, because the photo blob column is not in this
                            // projection.
                            contact.PHOTO.IMAGE_URI = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                            contact.PHOTO.IMAGE = getAvatorByte(contact.RAW_CONTACT_ID);
                            break;
                        case GROUP:
                            if (contact.GROUPS == null) {
                                contact.GROUPS = new ArrayList<ContactModel.GroupInfo>();
                            }
                            // DATA1 of a group-membership row is the group's row id, used to look
                            // up the group's title, notes and system id.
                            String groupId = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA1));
                            Cursor group_cursor = null;
                            try {
                                group_cursor = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                                        new String[] { ContactsContract.Groups.TITLE, ContactsContract.Groups.NOTES,
                                                ContactsContract.Groups.SYSTEM_ID }, ContactsContract.Groups._ID
                                                + " = ? ", new String[] { groupId }, null);
                                // moveToLast takes the last matching row. A group that is not
                                // found adds nothing, but GROUPS was already created above, so it
                                // can stay empty.
                                if (group_cursor.moveToLast()) {
                                    ContactModel.GroupInfo groupInfo = new ContactModel.GroupInfo();
                                    groupInfo.TITLE = group_cursor.getString(group_cursor
                                            .getColumnIndex(ContactsContract.Groups.TITLE));
                                    groupInfo.NOTES = group_cursor.getString(group_cursor
                                            .getColumnIndex(ContactsContract.Groups.NOTES));
                                    // GROUP_ID comes from the membership row's DATA1, read as a
                                    // long.
                                    groupInfo.GROUP_ID = data_cursor.getLong(data_cursor.getColumnIndex(Data.DATA1));
                                    groupInfo.SYSTEM_ID = group_cursor.getString(group_cursor
                                            .getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
                                    contact.GROUPS.add(groupInfo);
                                }
                            } catch (NullPointerException ex) {
                                // A NullPointerException during the group lookup drops only this
                                // membership, and the outer loop carries on with the next data
                                // row.
                                Log.e(TAG, "" + ex.getMessage());
                            } finally {
                                if (group_cursor != null) {
                                    group_cursor.close();
                                }
                            }
                            break;
                        case NOTE:
                            contact.NOTE = new ContactModel.NoteInfo();
                            contact.NOTE.NOTE = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA1));
                            break;
                        case MISC:
                            contact.MISC = new ContactModel.ContactMisc();
                            contact.MISC.DATA8 = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA8));
                            contact.MISC.DATA9 = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA9));
                            break;
                        case WEBSITE:
                            if (contact.WEBSITES == null) {
                                contact.WEBSITES = new ArrayList<ContactModel.WebsiteInfo>();
                            }
                            ContactModel.WebsiteInfo websiteInfo = new ContactModel.WebsiteInfo();
                            websiteInfo.URL = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                            websiteInfo.TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                            contact.WEBSITES.add(websiteInfo);
                            break;
                        case EVENT:
                            if (contact.EVENTS == null) {
                                contact.EVENTS = new ArrayList<ContactModel.EventInfo>();
                            }
                            ContactModel.EventInfo eventInfo = new ContactModel.EventInfo();
                            eventInfo.START_DATE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                            eventInfo.TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                            eventInfo.CUSTOMER_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
                            contact.EVENTS.add(eventInfo);
                            break;
                        case RELATION:
                            if (contact.RELATIONS == null) {
                                contact.RELATIONS = new ArrayList<ContactModel.RelationInfo>();
                            }
                            ContactModel.RelationInfo relationInfo = new ContactModel.RelationInfo();
                            relationInfo.NAME = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                            relationInfo.TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                            relationInfo.CUSTOMER_TYPE = data_cursor.getString(data_cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
                            contact.RELATIONS.add(relationInfo);
                            break;
                        case EAS_BUSINESS:
                            contact.EAS_BUSINESS = new ContactModel.EasBusinessInfo();
                            contact.EAS_BUSINESS.DATA6 = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA6));
                            contact.EAS_BUSINESS.DATA7 = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA7));
                            contact.EAS_BUSINESS.DATA8 = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA8));
                            break;
                        case EAS_CHILDREN:
                            contact.EAS_CHILDREN = new ContactModel.EasChildrenInfo();
                            contact.EAS_CHILDREN.DATA2 = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA2));
                            break;
                    }
                }
            }               
        } catch (NullPointerException ex) {
            // A NullPointerException from the query or the loop ends reading. The contact is
            // returned as filled so far, or as null if it was never created.
            Log.e(TAG, "" + ex.getMessage());
        } finally {
            if (data_cursor != null) {
                data_cursor.close();
            }
        }
       return contact; 
    }
        
    /**
     * Loads the raw contacts chosen by selection, selectionArgs and sortOrder and files each under
     * its account, using four bulk queries plus one getAvatorByte query per photo row. Contacts,
     * raw contacts, every data row and every non-deleted group are copied into memory; then raw
     * contacts and data rows are merged like two sorted lists. Every account in hashSet gets a
     * key, even if no contact is filed under it.
     */
    public HashMap<ContactModel.ContactAccount, HashSet<ContactModel.Contact4Backup>> getContactWithSql(HashSet<ContactModel.ContactAccount> hashSet, String selection, String[] selectionArgs, String sortOrder) {
        HashMap<ContactModel.ContactAccount, HashSet<ContactModel.Contact4Backup>> hashMap = new HashMap<ContactModel.ContactAccount, HashSet<ContactModel.Contact4Backup>>();

        Cursor con_cursor = null;
        Cursor raw_cursor = null;
        Cursor data_cursor = null;
        Cursor group_cursor = null;
        
        try {            
            // All contacts sorted by _ID, kept only so the merge can find each raw contact's
            // lookup key.
            con_cursor = mContext.getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] {"_id", "lookup"},
                        null, null, Contacts._ID);
            ArrayList<ContactModel.SimpleContactColumn> con_list = new ArrayList<ContactModel.SimpleContactColumn>();
            while(con_cursor.moveToNext()) {
                ContactModel.SimpleContactColumn scc = new ContactModel.SimpleContactColumn();
                scc._id = con_cursor.getString(con_cursor.getColumnIndex("_id"));
                scc.lookup = con_cursor.getString(con_cursor.getColumnIndex("lookup"));
                con_list.add(scc);
            }
            
            // sortOrder comes from the caller and must put raw contacts in ascending _id order,
            // because the merge walks raw_list and data_list in step. Data rows of a raw contact
            // that arrives out of order are discarded instead of attached.
            raw_cursor = mContext.getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DATA_SET, "_id", RawContacts.CONTACT_ID, RawContacts.STARRED},
                            selection, selectionArgs, sortOrder);
            
	        // Seeds an empty set for every requested account, so callers find each of them as a
	        // key even when no raw contact belongs to it.
	        for(ContactModel.ContactAccount contactAccount : hashSet) {
                if (!hashMap.containsKey(contactAccount)) {              
                    hashMap.put(contactAccount, new HashSet<ContactModel.Contact4Backup>());
                }
	        }
            ArrayList<ContactModel.SimpleRawContactColumn> raw_list = new ArrayList<ContactModel.SimpleRawContactColumn>();
            while(raw_cursor.moveToNext()) {
                 // Every account seen on a raw contact also gets a key, so the map can hold
                 // accounts outside hashSet. The final hashMap.get looks up a freshly built
                 // ContactAccount, so finding this key depends on ContactAccount's equals and
                 // hashCode comparing by value.
                 ContactModel.ContactAccount account = new ContactModel.ContactAccount();
                 account.ACCOUNT_NAME = raw_cursor.getString(raw_cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
                 account.ACCOUNT_TYPE = raw_cursor.getString(raw_cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                 account.ACCOUNT_DATA_SET = raw_cursor.getString(raw_cursor.getColumnIndex(RawContacts.DATA_SET));
                 if (!hashMap.containsKey(account)) {
                     hashMap.put(account, new HashSet<ContactModel.Contact4Backup>());
                 }
                 ContactModel.SimpleRawContactColumn srcc = new ContactModel.SimpleRawContactColumn();
                 srcc._id = raw_cursor.getString(raw_cursor.getColumnIndex("_id"));
                 srcc.account_name = account.ACCOUNT_NAME;
                 srcc.account_type = account.ACCOUNT_TYPE;
                 srcc.data_set = account.ACCOUNT_DATA_SET;
                 srcc.starred = raw_cursor.getString(raw_cursor.getColumnIndex(RawContacts.STARRED));
                 srcc.contact_id = raw_cursor.getString(raw_cursor.getColumnIndex(RawContacts.CONTACT_ID));
                 raw_list.add(srcc);
            }                      
            
            // Loads every data row of every raw contact, not only the selected ones; rows of
            // unselected raw contacts are dropped during the merge. The merge depends on the
            // ordering by RAW_CONTACT_ID.
            data_cursor = mContext.getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI,
                            new String[] { Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                                    Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
                                    Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.PHOTO_URI },
                            null, null, Data.RAW_CONTACT_ID);
            ArrayList<ContactModel.SimpleDataColumn> data_list = new ArrayList<ContactModel.SimpleDataColumn>();
            while(data_cursor.moveToNext()) {
                    ContactModel.SimpleDataColumn sdc = new ContactModel.SimpleDataColumn();
                    sdc.raw_contact_id = data_cursor.getString(data_cursor.getColumnIndex(Data.RAW_CONTACT_ID));
                    sdc.mimetype       = data_cursor.getString(data_cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    sdc.data1          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA1));
                    sdc.data2          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA2));
                    sdc.data3          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA3));
                    sdc.data4          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA4));
                    sdc.data5          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA5));
                    sdc.data6          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA6));
                    sdc.data7          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA7));
                    sdc.data8          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA8));
                    sdc.data9          = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA9));
                    sdc.data10         = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA10));
                    sdc.data11         = data_cursor.getString(data_cursor.getColumnIndex(Data.DATA11));
                    sdc.photo_uri      = data_cursor.getString(data_cursor.getColumnIndex(Data.PHOTO_URI));
                    data_list.add(sdc);
            }
            data_cursor.close();
            
            // Only groups with DELETED = 0 are loaded, keyed by their _ID string, so membership
            // rows can find their group by DATA1 without a query per row.
            group_cursor = mContext.getContentResolver()
                    .query(ContactsContract.Groups.CONTENT_URI,
                            new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
                            ContactsContract.Groups.NOTES, ContactsContract.Groups.SYSTEM_ID }, ContactsContract.Groups.DELETED + " = ? ",
                            new String[] {"0"}, null);
            HashMap<String, ContactModel.GroupInfo> group_hashMap = new HashMap<String, ContactModel.GroupInfo>();
            while(group_cursor.moveToNext()) {
                ContactModel.GroupInfo groupInfo = new ContactModel.GroupInfo();
                String GROUP_ID = group_cursor.getString(group_cursor.getColumnIndex(ContactsContract.Groups._ID));
                groupInfo.TITLE = group_cursor.getString(group_cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                groupInfo.NOTES = group_cursor.getString(group_cursor.getColumnIndex(ContactsContract.Groups.NOTES));
                groupInfo.SYSTEM_ID = group_cursor.getString(group_cursor.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
                // The same GroupInfo object is later added to every contact in that group, so
                // changing it through one contact changes it for all; GROUP_ID is never set on
                // these objects.
                group_hashMap.put(GROUP_ID, groupInfo);
            }
            group_cursor.close();
            
            // data_list is sorted by raw contact id and consumed from the front while walking raw_list
            boolean isFirst = false;
            // i is never incremented, so every pass works on the head of raw_list. The loop ends
            // when the inner loop has removed every raw contact, or when the method returns.
            for(int i=0; i<raw_list.size();) {
                data_list.trimToSize();
                raw_list.trimToSize();
                con_list.trimToSize();
                // Account, ids and starred are copied from the head raw contact into a new
                // ContactAccount, so each contact owns its own account object.
                ContactModel.Contact4Backup contact = new ContactModel.Contact4Backup();
                contact.RAW_CONTACT_ID = raw_list.get(i)._id;
                contact.CONTACT_ID = raw_list.get(i).contact_id;
                contact.ACCOUNT = new ContactModel.ContactAccount();
                contact.ACCOUNT.ACCOUNT_NAME = raw_list.get(i).account_name;
                contact.ACCOUNT.ACCOUNT_TYPE = raw_list.get(i).account_type;
                contact.ACCOUNT.ACCOUNT_DATA_SET = raw_list.get(i).data_set;
                contact.STARRED = raw_list.get(i).starred;
                // Each pass handles one data row. Rows for a lower raw id are dropped, rows for
                // this raw id are copied into contact and removed, and the first row with a higher
                // id ends the contact. Example: raw ids [3, 7] and data ids [2, 3, 3, 7]: row 2 is
                // dropped, both rows 3 go to contact 3, and row 7 ends it; row 7 then goes to
                // contact 7, which is filed once the data runs out.
                while(true) {
                     if(raw_list.size() != 0) {
                         if(data_list.size() != 0) {
                             // The lookup key is searched from the start of con_list for every
                             // data row. con_list is in ascending _ID order, so the scan stops at
                             // the first id not below CONTACT_ID, and a contact id with no match
                             // leaves CONTACT_LOOKUP unchanged. CONTACT_ID must be numeric, since
                             // Long.parseLong throws NumberFormatException otherwise and nothing
                             // here catches it.
                             int bi = 0;
                             while(true) {
                                 if(bi < con_list.size()) {
                                     if(Long.parseLong(con_list.get(bi)._id) < Long.parseLong(contact.CONTACT_ID)) {
                                         bi++;
                                     } else if(Long.parseLong(con_list.get(bi)._id) == Long.parseLong(contact.CONTACT_ID)) {
                                         contact.CONTACT_LOOKUP = con_list.get(bi).lookup;
                                         break;
                                     } else {
                                         break;
                                     }
                                 } else {
                                    break;
                                 }
                             }
                             // Raw ids are parsed with Integer.parseInt, so an id above 2147483647
                             // throws NumberFormatException, which leaves the method after the
                             // finally block has closed the cursors.
                             if( (Integer.parseInt(data_list.get(0).raw_contact_id)) < (Integer.parseInt(raw_list.get(i)._id)) ) {
                                 // A data row whose raw id is below the current one belongs to a
                                 // raw contact that is not in raw_list, so it is discarded.
                                 data_list.remove(0);
                             } else if( (Integer.parseInt(data_list.get(0).raw_contact_id)) == (Integer.parseInt(raw_list.get(i)._id)) ){
                                 // SIM accounts are detected with stringIsSame, so the type test
                                 // ignores case. Only name and phone rows are copied, and every
                                 // other kind is consumed without effect.
                                 if(stringIsSame(contact.ACCOUNT.ACCOUNT_TYPE, ACCOUNT_TYPE_SIMCARD)) {
                                     ContactConstants.Mimetype mime = ContactConstants.Mimetype.parse(data_list.get(0).mimetype);
                                     switch(mime) {
                                         case NAME:                                             
                                             contact.NAME = new ContactModel.NameInfo();
                                             contact.NAME.DISPLAY_NAME = data_list.get(0).data1;
                                             // SIM names take display name, middle name and the
                                             // two style fields from DATA1, DATA5, DATA10 and
                                             // DATA11, the same fields getContactWithRawId reads
                                             // by name.
                                             contact.NAME.MIDDLE_NAME = data_list.get(0).data5;
                                             contact.NAME.FULL_NAME_STYLE = data_list.get(0).data10;
                                             contact.NAME.PHONETIC_NAME_STYLE = data_list.get(0).data11;
                                             data_list.remove(0);
                                             break;
                                         case PHONE:
                                             if(contact.PHONES == null) {
                                                 contact.PHONES = new ArrayList<ContactModel.PhoneInfo>();
                                             }
                                             ContactModel.PhoneInfo phoneInfo = new ContactModel.PhoneInfo();
                                             phoneInfo.PHONE_NUMBER = data_list.get(0).data1;
                                             // data4 is the normalized-number column of a phone
                                             // row.
                                             phoneInfo.NORMALIZED_NUMBER = data_list.get(0).data4;
                                             contact.PHONES.add(phoneInfo);
                                             data_list.remove(0);
                                             break;
                                         // Every branch removes the head data row; without that,
                                         // the inner loop would see the same row on every pass and
                                         // never end.
                                         default:
                                             data_list.remove(0);
                                             break;
                                      }
                                } else {
                                     ContactConstants.Mimetype mime = ContactConstants.Mimetype.parse(data_list.get(0).mimetype);
                                     switch(mime) {
                                         case NAME:
                                             contact.NAME = new ContactModel.NameInfo();
                                             // The indexes follow the structured-name layout:
                                             // DATA1 display, DATA2 given, DATA3 family, DATA4
                                             // prefix, DATA5 middle, DATA6 suffix, DATA7 to DATA9
                                             // phonetic given, middle and family, and DATA10 and
                                             // DATA11 the style fields.
                                             contact.NAME.DISPLAY_NAME = data_list.get(0).data1;
                                             contact.NAME.GIVEN_NAME = data_list.get(0).data2;
                                             contact.NAME.FAMILY_NAME = data_list.get(0).data3;
                                             contact.NAME.PREFIX = data_list.get(0).data4;
                                             contact.NAME.MIDDLE_NAME = data_list.get(0).data5;
                                             contact.NAME.SUFFIX = data_list.get(0).data6;
                                             contact.NAME.PHONETIC_GIVEN_NAME = data_list.get(0).data7;
                                             contact.NAME.PHONETIC_MIDDLE_NAME = data_list.get(0).data8;
                                             contact.NAME.PHONETIC_FAMILY_NAME = data_list.get(0).data9;
                                             contact.NAME.FULL_NAME_STYLE = data_list.get(0).data10;
                                             contact.NAME.PHONETIC_NAME_STYLE = data_list.get(0).data11;
                                             data_list.remove(0);
                                             break;
                                         case PHONE:
                                             if(contact.PHONES == null) {
                                                 contact.PHONES = new ArrayList<ContactModel.PhoneInfo>();
                                             }
                                             ContactModel.PhoneInfo phoneInfo = new ContactModel.PhoneInfo();
                                             phoneInfo.PHONE_NUMBER = data_list.get(0).data1;
                                             // DATA2 is the phone type and DATA3 the custom label;
                                             // they are copied into PHONE_TYPE and CUSTOMER_TYPE
                                             // as strings.
                                             phoneInfo.PHONE_TYPE = data_list.get(0).data2;
                                             phoneInfo.CUSTOMER_TYPE = data_list.get(0).data3;
                                             phoneInfo.NORMALIZED_NUMBER = data_list.get(0).data4;
                                             contact.PHONES.add(phoneInfo);
                                             data_list.remove(0);
                                             break;
                                         case ORGANIZATION:
                                             if(contact.ORGANIZATIONS == null) {
                                                 contact.ORGANIZATIONS = new ArrayList<ContactModel.OrganizationInfo>();
                                             }
                                             ContactModel.OrganizationInfo organizationInfo = new ContactModel.OrganizationInfo();
                                             organizationInfo.COMPANY = data_list.get(0).data1;
                                             organizationInfo.ORG_TYPE = data_list.get(0).data2;
                                             // DATA3, the organization label, is skipped, so TITLE
                                             // comes from DATA4, and JOB_DESCRIPTION through
                                             // PHONETIC_NAME_STYLE follow in DATA6 to DATA10.
                                             organizationInfo.TITLE = data_list.get(0).data4;
                                             organizationInfo.DEPARTMENT = data_list.get(0).data5;
                                             organizationInfo.JOB_DESCRIPTION = data_list.get(0).data6;
                                             organizationInfo.SYMBOL = data_list.get(0).data7;
                                             organizationInfo.PHONETIC_NAME = data_list.get(0).data8;
                                             organizationInfo.OFFICE_LOCATION = data_list.get(0).data9;
                                             organizationInfo.PHONETIC_NAME_STYLE = data_list.get(0).data10;
                                             contact.ORGANIZATIONS.add(organizationInfo);
                                             data_list.remove(0);
                                             break;
                                         case EMAIL:
                                             if(contact.EMAILS == null) {
                                                 contact.EMAILS = new ArrayList<ContactModel.EmailInfo>();
                                             }
                                             ContactModel.EmailInfo emailInfo = new ContactModel.EmailInfo();
                                             emailInfo.EMAIL_ADDRESS = data_list.get(0).data1;
                                             emailInfo.EMAIL_TYPE = data_list.get(0).data2;
                                             emailInfo.CUSTOMER_TYPE = data_list.get(0).data3;
                                             // DATA4 holds the email display name, the column
                                             // getContactWithRawId reads as Email.DISPLAY_NAME.
                                             emailInfo.DISPLAY_NAME = data_list.get(0).data4;
                                             contact.EMAILS.add(emailInfo);
                                             data_list.remove(0);
                                             break;   
                                         case IM:
                                             if(contact.IMS == null) {
                                                 contact.IMS = new ArrayList<ContactModel.ImInfo>();
                                             }
                                             ContactModel.ImInfo imInfo = new ContactModel.ImInfo();
                                             imInfo.PROTOCOL = data_list.get(0).data1;
                                             imInfo.TYPE = data_list.get(0).data2;
                                             // PROTOCOL_TYPE and CUSTOM_PROTOCOL come from DATA5
                                             // and DATA6, the columns getContactWithRawId reads as
                                             // Im.PROTOCOL and Im.CUSTOM_PROTOCOL.
                                             imInfo.PROTOCOL_TYPE = data_list.get(0).data5;
                                             imInfo.CUSTOM_PROTOCOL = data_list.get(0).data6;
                                             contact.IMS.add(imInfo);
                                             data_list.remove(0);
                                             break;
                                         case POSTAL:
                                             if(contact.STRUCTUREDPOSTALS == null) {
                                                 contact.STRUCTUREDPOSTALS = new ArrayList<ContactModel.PostalInfo>();
                                             }
                                             ContactModel.PostalInfo postalInfo = new ContactModel.PostalInfo();
                                             // DATA1 is the formatted address, and DATA4 to DATA10
                                             // hold the structured parts from street through
                                             // country.
                                             postalInfo.FORMATTED_ADDRESSED = data_list.get(0).data1;
                                             postalInfo.POSTAL_TYPE = data_list.get(0).data2;
                                             postalInfo.CUSTOMER_TYPE = data_list.get(0).data3;
                                             postalInfo.STREET = data_list.get(0).data4;
                                             postalInfo.POBOX = data_list.get(0).data5;
                                             postalInfo.NEIGHBORHOOD = data_list.get(0).data6;
                                             postalInfo.CITY = data_list.get(0).data7;
                                             postalInfo.REGION = data_list.get(0).data8;
                                             postalInfo.POSTCODE = data_list.get(0).data9;
                                             postalInfo.COUNTRY = data_list.get(0).data10;
                                             contact.STRUCTUREDPOSTALS.add(postalInfo);
                                             data_list.remove(0);
                                             break;   
                                         case NICKNAME:
                                             contact.NICKNAME = new ContactModel.NicknameInfo();
                                             contact.NICKNAME.NAME = data_list.get(0).data1;
                                             contact.NICKNAME.TYPE = data_list.get(0).data2;
                                             data_list.remove(0);
                                             break;
                                         case SIP_ADDRESS:
                                             contact.SIPADDRESS = new ContactModel.SipAddressInfo();
                                             contact.SIPADDRESS.SIP_ADDRESS = data_list.get(0).data1;
                                             contact.SIPADDRESS.TYPE = data_list.get(0).data2;
                                             data_list.remove(0);
                                             break;
                                         case IDENTITY:
                                             contact.IDENTITY = new ContactModel.IdentityInfo();
                                             contact.IDENTITY.IDENTITY = data_list.get(0).data1;
                                             contact.IDENTITY.NAMESPACE = data_list.get(0).data2;
                                             data_list.remove(0);
                                             break;
                                         case PHOTO:
                                             contact.PHOTO = new ContactModel.AvatorInfo();
                                             contact.PHOTO.IMAGE_URI = data_list.get(0).photo_uri;                                         
                                             // The photo blob is not among the copied columns, so
                                             // each photo row costs one extra query through
                                             // getAvatorByte.
                                             contact.PHOTO.IMAGE = getAvatorByte(contact.RAW_CONTACT_ID);
                                             data_list.remove(0);
                                             break;
                                         case GROUP:
                                             // GROUPS is created before the lookup, so a contact
                                             // whose memberships all point at missing groups ends
                                             // up with an empty list rather than null.
                                             if(contact.GROUPS == null) {
                                                 contact.GROUPS = new ArrayList<ContactModel.GroupInfo>();
                                             }
                                             // DATA1 of a membership row is the group's row id,
                                             // kept as the string key used in group_hashMap.
                                             String group_id = data_list.get(0).data1;
                                             // A membership row whose group is deleted or not in
                                             // group_hashMap is skipped.
                                             ContactModel.GroupInfo groupInfo = group_hashMap.get(group_id);
                                             if (groupInfo != null) {
                                                 contact.GROUPS.add(groupInfo);
                                             }
                                             data_list.remove(0);
                                             break;
                                         case NOTE:
                                             contact.NOTE = new ContactModel.NoteInfo();
                                             contact.NOTE.NOTE = data_list.get(0).data1;
                                             data_list.remove(0);
                                             break;
                                         case MISC:
                                             contact.MISC = new ContactModel.ContactMisc();
                                             contact.MISC.DATA8 = data_list.get(0).data8;
                                             contact.MISC.DATA9 = data_list.get(0).data9;
                                             data_list.remove(0);
                                             break;
                                         case WEBSITE:
                                             if(contact.WEBSITES == null) {
                                                 contact.WEBSITES = new ArrayList<ContactModel.WebsiteInfo>();
                                             }
                                             ContactModel.WebsiteInfo websiteInfo = new ContactModel.WebsiteInfo();
                                             websiteInfo.URL = data_list.get(0).data1;
                                             websiteInfo.TYPE = data_list.get(0).data2;
                                             contact.WEBSITES.add(websiteInfo);
                                             data_list.remove(0);
                                             break;
                                         case EVENT:
                                             if(contact.EVENTS == null) {
                                                 contact.EVENTS = new ArrayList<ContactModel.EventInfo>();
                                             }
                                             ContactModel.EventInfo eventInfo = new ContactModel.EventInfo();
                                             eventInfo.START_DATE = data_list.get(0).data1;
                                             eventInfo.TYPE = data_list.get(0).data2;
                                             eventInfo.CUSTOMER_TYPE = data_list.get(0).data3;
                                             contact.EVENTS.add(eventInfo);
                                             data_list.remove(0);
                                             break;
                                         case RELATION:
                                             if(contact.RELATIONS == null) {
                                                 contact.RELATIONS = new ArrayList<ContactModel.RelationInfo>();
                                             }
                                             ContactModel.RelationInfo relationInfo = new ContactModel.RelationInfo();
                                             relationInfo.NAME = data_list.get(0).data1;
                                             relationInfo.TYPE = data_list.get(0).data2;
                                             relationInfo.CUSTOMER_TYPE = data_list.get(0).data3;
                                             contact.RELATIONS.add(relationInfo);
                                             data_list.remove(0);
                                             break;
                                         case EAS_BUSINESS:
                                             contact.EAS_BUSINESS = new ContactModel.EasBusinessInfo();
                                             contact.EAS_BUSINESS.DATA6 = data_list.get(0).data6;
                                             contact.EAS_BUSINESS.DATA7 = data_list.get(0).data7;
                                             contact.EAS_BUSINESS.DATA8 = data_list.get(0).data8;
                                             data_list.remove(0);
                                             break;
                                         case EAS_CHILDREN:
                                             contact.EAS_CHILDREN = new ContactModel.EasChildrenInfo();
                                             contact.EAS_CHILDREN.DATA2 = data_list.get(0).data2;
                                             data_list.remove(0);
                                             break;
                                         // Kinds without a case here are dropped the same way, so
                                         // an unrecognised row never stalls the merge.
                                         default:
                                             data_list.remove(0);
                                             break;
                                      }
                                }                            
                             } else {
                                 // The head data row belongs to a later raw contact, so this
                                 // contact is complete: its raw row is removed and the contact is
                                 // filed below.
                                 raw_list.remove(i);
                                 break;
                             }
                         } else {
                             // Once data_list is empty, the contact in progress is filed and
                             // isFirst is set. The next raw contact then reaches this branch and
                             // the method returns through the finally block, so that contact and
                             // any after it, which have no data rows left, are not put in the map.
                             if(isFirst) {
                                 return hashMap;
                             } else {
                                 raw_list.remove(i);
                                 isFirst = true;
                                 break;
                             }
                         }
                     } else {
                         break;
                     }
                }
                // hashMap.get returns the set seeded for this account; being a HashSet, it keeps
                // one entry for contacts that compare equal under Contact4Backup's equals.
                hashMap.get(contact.ACCOUNT).add(contact);
            }
        } finally {
            // Every exit closes the cursors, the early return included; data_cursor and
            // group_cursor were already closed above and are closed again here.
            if (raw_cursor != null) {
                raw_cursor.close();
            }
            if (data_cursor != null) {
                data_cursor.close();
            }
            if (group_cursor != null) {
                group_cursor.close();
            }
            if (con_cursor != null) {
                con_cursor.close();
            }
        }
        return hashMap;
    }
        
    /**
     * Fetches the photo blob of raw contact rid with its own query over the data table, filtered
     * to the photo mimetype. If several photo rows exist, the last is used. When there is no row,
     * or any exception occurs, null is returned and the exception is only logged.
     */
    public byte[] getAvatorByte(String rid) {
        byte[] avator = null;
        Cursor cursor = null;
        Uri url = ContactsContract.Data.CONTENT_URI;
        String selection = "raw_contact_id = ? AND mimetype=?";
        String[] selectionArgs = new String[] { rid, ContactConstants.Mimetype.PHOTO.getMimetype() };
        try {
            // A null projection returns every data column, which is what makes Photo.PHOTO
            // readable; the readers' projections stop at DATA11.
            cursor = mContext.getContentResolver().query(url, null, selection, selectionArgs, null);
            if (cursor.moveToLast()) {
                avator = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return avator;
    }
    
    /**
     * Counts non-deleted raw contacts in the provider's default account, as found by
     * GetDefaultAccountNameAndType, which itself inserts and deletes a raw contact. Only account
     * type and name are matched; the data set is ignored. Any exception, including one caused by a
     * null account from a failed lookup, is logged and 0 is returned. The int count is widened to
     * the long result.
     */
    public static long getContactNumber(Context ct) {
        ContactModel.ContactAccount defaultAccount = ContactCommon.GetDefaultAccountNameAndType(ct);
        Cursor rawCursor = null;
        int count = 0;
        try {
            ArrayList<String> args = new ArrayList<String>();
            String where = "";
            // In SQL, = never matches NULL, so a null field becomes IS NULL with no argument,
            // while a set field becomes = ? with one. Example: type T and a null name give
            // "account_type = ? AND account_name IS NULL AND deleted = ? " with arguments [T,
            // "0"].
            if (defaultAccount.ACCOUNT_TYPE == null) {
                where += RawContacts.ACCOUNT_TYPE + " IS NULL AND ";
            } else {
                where += RawContacts.ACCOUNT_TYPE + " = ? AND ";
                args.add(defaultAccount.ACCOUNT_TYPE);
            }
            if (defaultAccount.ACCOUNT_NAME == null) {
                where += RawContacts.ACCOUNT_NAME + " IS NULL AND ";
            } else {
                where += RawContacts.ACCOUNT_NAME + " = ? AND ";
                args.add(defaultAccount.ACCOUNT_NAME);
            }
            // The last argument fills deleted = ?, so raw contacts that are only flagged as
            // deleted are not counted.
            args.add("0");
            rawCursor = ct.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] { ContactsContract.RawContacts._ID },
                    where + RawContacts.DELETED + " = ? ",
                    args.toArray(new String[args.size()]), null);
            if (rawCursor != null) {
                // Only _ID is projected, and the count comes from the cursor's row count.
                count = rawCursor.getCount();
            }
        } catch (Exception e) {
            Log.e(TAG, "getContactNumber ex: " + e.getMessage());
        } finally {
            if (rawCursor != null) {
                rawCursor.close();
            }
        }
        return count;
     }   
}
