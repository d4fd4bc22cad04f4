/*
 * Lists the five kinds of account the core code distinguishes.
 */
package website.orderapp.core

enum class AccountType { RESTAURANT, CUSTOMER, DRIVER, AFFILIATE, ADMIN }
