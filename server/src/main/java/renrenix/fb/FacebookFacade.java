/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package renrenix.fb;

public class FacebookFacade {
}
