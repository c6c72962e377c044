-- The stand-in server's tables, made at its start.
CREATE TABLE customers (id INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL, balance NUMERIC(10,2));
CREATE TABLE orders (id INTEGER PRIMARY KEY, customer_id INTEGER REFERENCES customers(id), placed DATE);
CREATE VIEW big_customers AS SELECT id, name FROM customers WHERE balance > 1000;
CREATE USER reader PASSWORD 'reader';
GRANT SELECT ON customers TO reader;
CREATE ALIAS abs_value FOR 'java.lang.Math.abs(int)';
